/*
 * Three composables form the sign-up flow. SignInScreen runs Google sign-in and passes the result
 * to its onSignedIn callback, leaving navigation to the caller. ProfileSetupScreen saves a name
 * and birth month and year, then opens Routes.Consent. ConsentScreen records
 * CURRENT_CONSENT_VERSION and then opens Routes.Home. Each screen keeps its own remembered busy
 * flag and error message, launches its work in a coroutine tied to the composition, and clears the
 * busy flag in finally, so the button comes back after either success or failure.
 */
package com.zalrinia.app.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.navigation.NavHostController
import com.zalrinia.app.auth.GoogleSignIn
import com.zalrinia.app.data.UserRepository
import com.zalrinia.app.util.Age
import com.google.firebase.auth.FirebaseAuth
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * Consent is stored with this version number, so acceptConsent receives whatever value is set
 * here.
 */
const val CURRENT_CONSENT_VERSION = 1

/**
 * Shows a single Google button. A tap disables the button, clears any old error and launches
 * sign-in, and failures are turned into a message shown under the button.
 */
@Composable
fun SignInScreen(onSignedIn: (String) -> Unit) {
    // The same context is cast to an Activity for signIn and is also passed to isConfigured.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // working disables the button and swaps its label while sign-in runs, and error holds the last
    // failure message, which is null when there is nothing to show.
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Find Them", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "Help find missing children, adults in someone's care, and lost pets " +
                "near you. Free, and sign-in is with your Google account.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(24.dp))

        Button(
            onClick = {
                working = true
                error = null
                scope.launch {
                    // The cancellation and no-credential exceptions are subclasses of
                    // GetCredentialException, so their catches must stay above the general one or
                    // they would never be reached. onSignedIn runs only after signIn returns
                    // without throwing.
                    try {
                        onSignedIn(GoogleSignIn.signIn(context as Activity))
                    } catch (_: GetCredentialCancellationException) {
                        // user cancelled the account picker; leave quietly
                    } catch (_: NoCredentialException) {
                        error = "No Google account is available on this device."
                    } catch (e: GetCredentialException) {
                        // Uses the exception's own message when it has one, and falls back to a
                        // fixed prompt when the message is null.
                        error = e.message ?: "Couldn't reach Google. Try again."
                    } catch (e: Exception) {
                        // Catches anything else thrown by signIn or by onSignedIn itself, so a
                        // failure in the callback also shows up as a message here.
                        error = e.message ?: "Something went wrong. Try again."
                    } finally {
                        working = false
                    }
                }
            },
            enabled = !working,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (working) "Signing in…" else "Continue with Google")
        }

        // This is checked on each recomposition and only adds a warning line, so the button stays
        // enabled even when this returns false.
        if (!GoogleSignIn.isConfigured(context)) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Google sign-in isn't switched on for this copy of the app yet.",
                color = danger,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = danger)
        }
    }
}

/** Name + date of birth. Enforces 13+ at account creation. */
@Composable
fun ProfileSetupScreen(navController: NavHostController) {
    val scope = rememberCoroutineScope()
    val repo = remember { UserRepository() }
    // Remembered once, so the accepted year range stays fixed for as long as this composition
    // lives.
    val currentYear = remember { Calendar.getInstance().get(Calendar.YEAR) }

    // The Google display name is read once to prefill the field, so later edits are never
    // overwritten. It is empty when there is no user or no name.
    val initialName = remember { FirebaseAuth.getInstance().currentUser?.displayName ?: "" }
    var name by remember { mutableStateOf(initialName) }
    var monthText by remember { mutableStateOf("") }
    var yearText by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var tooYoung by remember { mutableStateOf(false) }

    // Anything outside 1..12 becomes null, including an empty field, so "0" or "13" keeps Continue
    // disabled.
    val month = monthText.toIntOrNull()?.takeIf { it in 1..12 }
    // A partly typed year such as "19" is far below currentYear - 120 and gives null, so the
    // button enables only once a full, in-range year is entered.
    val year = yearText.toIntOrNull()?.takeIf { it in (currentYear - 120)..currentYear }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Set up your profile", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))

        // Once tooYoung is set, return@Column skips the form and the button. Nothing on this
        // screen resets the flag, so the notice stays for the rest of this composition.
        if (tooYoung) {
            Text(
                "Sorry, Find Them is for people 13 and older.",
                color = danger,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "If someone is missing, tell a parent or trusted adult, or call 911.",
            )
            return@Column
        }

        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(60) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Your name") },
            singleLine = true,
        )
        Spacer(Modifier.height(16.dp))

        Text("Date of birth", style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = monthText,
                onValueChange = { monthText = it.filter(Char::isDigit).take(2) },
                modifier = Modifier.weight(1f),
                label = { Text("Month") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(
                value = yearText,
                onValueChange = { yearText = it.filter(Char::isDigit).take(4) },
                modifier = Modifier.weight(1f),
                label = { Text("Year") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }

        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = danger)
        }

        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                // The button is only enabled once both month and year are valid
                if (!Age.atLeastNow(year!!, month!!, 13)) {
                    // The age check comes before the uid lookup and the save, so an under-13 birth
                    // date never reaches createProfile.
                    tooYoung = true
                    return@Button
                }
                val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@Button
                saving = true
                scope.launch {
                    // The name is trimmed only at save time, so the field can show spaces the
                    // stored profile won't have. Navigation runs only if createProfile returns
                    // without throwing.
                    try {
                        // Only month and year are collected.
                        repo.createProfile(uid, name.trim(), year, month)
                        navController.navigate(Routes.Consent) {
                            // With inclusive = false, every screen above SignIn is popped and
                            // SignIn itself stays, so Back from Consent returns to sign-in rather
                            // than to this form.
                            popUpTo(Routes.SignIn) { inclusive = false }
                        }
                    } catch (e: Exception) {
                        // On failure the user stays on the form with their input intact and can
                        // press Continue again.
                        error = e.message ?: "Couldn't save your profile. Try again."
                    } finally {
                        // Runs after both success and failure. On success this happens after
                        // navigate has already been called.
                        saving = false
                    }
                }
            },
            enabled = !saving && name.isNotBlank() && month != null && year != null,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (saving) "Saving…" else "Continue")
        }
    }
}

/**
 * Plain-language, click-through disclosure.
 */
@Composable
fun ConsentScreen(navController: NavHostController) {
    val scope = rememberCoroutineScope()
    val repo = remember { UserRepository() }
    // agreed is the only state that drives both the checkbox and the button's enabled flag, and it
    // starts false on each new composition.
    var agreed by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Before you continue", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))

        // weight(1f) gives the bullet list whatever height is left and makes it scroll on its own,
        // so the checkbox and the button stay visible below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Bullet("For a missing person, call 911 (or your local emergency number) FIRST. This app is extra eyes, never a replacement for police. Posts about people can only be made after reporting to police.")
            Bullet("Only post someone you are responsible for: your child, a family member in your care, or your own pet. Never post an adult who chose to leave; adults have the right not to be found.")
            Bullet("Posts (name, photo, description, where and when last seen, and your name) are shown to everyone signed in to Find Them near that spot. They come down when you mark them found, and on their own after 14 days unless you keep them up.")
            Bullet("\"I saw them\" reports go privately to the person who posted, with the spot and time you give. Only they (and you) can see your report.")
            Bullet("If you see the person or pet, don't chase, grab, or confront. Report what you saw, and call 911 if someone is in danger.")
            Bullet("Misuse (fake posts, harassment, trying to track someone down) gets posts removed. Anyone can report a post, and each account can make at most 3 posts a day.")
        }

        error?.let { Text(it, color = danger) }

        // The whole row is the toggle target, so tapping the label also flips agreed, and
        // Role.Checkbox makes the row announce itself as a checkbox.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = agreed,
                    role = Role.Checkbox,
                    onValueChange = { agreed = it },
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onCheckedChange is null, so the checkbox does not handle taps itself. Taps go to the
            // row's toggleable, which avoids toggling twice.
            Checkbox(checked = agreed, onCheckedChange = null)
            Text("I understand and agree")
        }

        Button(
            onClick = {
                val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@Button
                saving = true
                scope.launch {
                    try {
                        // A failed write throws and leaves the user on this screen with an error.
                        // saving is reset in finally, so they can retry.
                        repo.acceptConsent(uid, CURRENT_CONSENT_VERSION)
                        navController.navigate(Routes.Home) {
                            // With inclusive = true, SignIn is popped too, along with the profile
                            // and consent screens above it, so Back from Home does not lead into
                            // the sign-up screens.
                            popUpTo(Routes.SignIn) { inclusive = true }
                        }
                    } catch (e: Exception) {
                        // The message appears above the checkbox row. agreed stays true, so a
                        // retry only needs another tap on Continue.
                        error = e.message ?: "Couldn't save your consent. Try again."
                    } finally {
                        saving = false
                    }
                }
            },
            enabled = agreed && !saving,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (saving) "Saving…" else "Continue")
        }
    }
}
