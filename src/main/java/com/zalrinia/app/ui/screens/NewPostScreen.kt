/*
 * Builds a Compose form for reporting a missing person or pet, then hands its collected state to
 * the suspend helpers loadPhoto, lookUpSpot and savePost. NewPostScreen keeps each field in
 * remembered MutableState. Fields that a coroutine helper may write are held both as the state
 * object and as a delegated var, so the helper gets the holder and can still update the screen
 * after it suspends. A one-time LaunchedEffect seeds the last-seen spot from the device, and the
 * rest of the form appears only after a kind is picked. CheckRow and FlowRowChips are stateless
 * rows that report changes only through their callbacks.
 */
package com.zalrinia.app.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zalrinia.app.data.PostKind
import com.zalrinia.app.data.PostRepository
import com.zalrinia.app.location.LatLng
import com.zalrinia.app.location.LocationHelper
import kotlinx.coroutines.launch

// Chip label paired with how many minutes ago it means
private val WHEN_CHOICES = listOf(
    "Just now" to 0,
    "30 min ago" to 30,
    "1 hr ago" to 60,
    "3 hrs ago" to 180,
    "This morning" to 360,
    "Yesterday" to 1440,
)

/**
 * Each recomposition rereads the delegated vars, so the visible sections, labels and the submit
 * gate all follow the current state. Work that suspends runs in the composition's coroutine scope,
 * which is cancelled when the screen leaves composition.
 */
@Composable
fun NewPostScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one repository and one location helper for as long as this screen stays in
    // composition, instead of building new ones on every recomposition.
    val repo = remember { PostRepository() }
    val locHelper = remember { LocationHelper(context) }

    // Null means no kind is chosen yet, and everything below the kind picker stays hidden until
    // one is.
    var kind by remember { mutableStateOf<PostKind?>(null) }
    // The holder is kept apart from the var so it can be passed to loadPhoto and savePost, which
    // write through it.
    val photoState = remember { mutableStateOf<Bitmap?>(null) }
    var photo by photoState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val descriptionState = remember { mutableStateOf("") }
    var description by descriptionState
    val typedPlaceState = remember { mutableStateOf("") }
    var typedPlace by typedPlaceState
    val locationState = remember { mutableStateOf<LatLng?>(null) }
    var location by locationState
    // This placeholder stays until the LaunchedEffect or a Find lookup replaces it.
    val locationTextState = remember { mutableStateOf("Finding your location…") }
    var locationText by locationTextState
    val addressQueryState = remember { mutableStateOf("") }
    var addressQuery by addressQueryState
    // Starts at 0, so the "Just now" chip is selected by default.
    val minutesAgoState = remember { mutableIntStateOf(0) }
    var minutesAgo by minutesAgoState
    val contactState = remember { mutableStateOf("") }
    var contact by contactState
    val reportedPoliceState = remember { mutableStateOf(false) }
    var reportedPolice by reportedPoliceState
    val policeRefState = remember { mutableStateOf("") }
    var policeRef by policeRefState
    var responsible by remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // The picker gives a null uri when the user closes it without choosing, and in that case
    // nothing is loaded and any earlier photo stays.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        uri?.let { scope.launch { loadPhoto(context, it, photoState) } }
    }

    // The Unit key makes this run once per entry into composition, not again on recomposition.
    LaunchedEffect(Unit) {
        val got = locHelper.current()
        // A spot found with Find while this lookup ran is the user's choice, so it stays.
        if (location != null) return@LaunchedEffect
        // With no fix, location stays null, so submitting still needs a spot found with Find.
        if (got == null) {
            locationText = "Couldn't get your location. Type where they were last seen below."
        } else {
            // The location is stored before the slower describe call, so the submit gate can pass
            // while the place name is still loading.
            location = got
            val place = locHelper.describe(got)
            // A Find that finished during describe has already replaced location, so this stops
            // here and does not overwrite the text or place that Find set.
            if (location != got) return@LaunchedEffect
            // For example, a place of "Elm Park" shows "Your current location (Elm Park)", and a
            // null place shows just "Your current location".
            locationText = "Your current location" + if (place != null) " ($place)" else ""
            // The place name only fills an empty field, so text the user already typed is kept.
            if (typedPlace.isBlank() && place != null) typedPlace = place
        }
    }

    // The scroll modifier comes before the padding, so the padding scrolls along with the content.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        ScreenTitle("Report missing") { navController.popBackStack() }

        Text("Who is missing?", style = MaterialTheme.typography.titleMedium)
        // The whole row is selectable and the RadioButton has no click handler, so a tap anywhere
        // on the row picks the kind and each tap is handled once.
        PostKind.entries.forEach { k ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(kind == k, role = Role.RadioButton) { kind = k }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(kind == k, onClick = null)
                Spacer(Modifier.width(8.dp))
                Text(k.label)
            }
        }

        // A null kind counts as not a person, although the form is hidden in that case anyway.
        val isPerson = kind?.isPerson ?: false
        if (kind != null) {
            if (isPerson) {
                Card(
                    Modifier.padding(vertical = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))
                ) {
                    Text(
                        "Before posting a missing person, call police (911 in the US). " +
                            "We don't call for you. Write down the report number below.",
                        Modifier.padding(12.dp)
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            Text("Photo (required)", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable {
                        picker.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly
                            )
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // The delegated var is copied to a local val so the null check smart-casts it for
                // asImageBitmap.
                val bmp = photo
                if (bmp == null) {
                    Surface(Modifier.fillMaxSize(), color = Color(0xFFE3F2FD)) {
                        Text("Tap to add a photo", Modifier.padding(24.dp))
                    }
                } else {
                    // Crop fills the fixed 200dp box and trims whatever part of the photo does not
                    // fit.
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            // take(60) cuts pasted or typed text down to 60 characters, and the description, place
            // and contact fields do the same at 1500, 200 and 200.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(60) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(if (kind == PostKind.PET) "Pet's name" else "Their name") }
            )

            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = description,
                onValueChange = { description = it.take(1500) },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
                label = {
                    Text(
                        if (kind == PostKind.PET)
                            "Breed, color, size, collar, friendly or scared?"
                        else "Age, height, hair, clothes, anything that stands out"
                    )
                }
            )

            Spacer(Modifier.height(12.dp))
            Text("Where were they last seen?", style = MaterialTheme.typography.titleMedium)
            Text(locationText, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = addressQuery,
                    onValueChange = { addressQuery = it },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    label = { Text("Enter an address") }
                )
                // Find is enabled only while the query has non-blank text. The state holders are
                // passed in so lookUpSpot can write the query, message, location and place name
                // after it suspends.
                TextButton(
                    enabled = addressQuery.isNotBlank(),
                    onClick = {
                        scope.launch { lookUpSpot(locHelper, addressQueryState, locationTextState, locationState, typedPlaceState) }
                    }
                ) { Text("Find") }
            }
            // The LaunchedEffect may have filled this field already, and the user can still edit
            // it.
            OutlinedTextField(
                value = typedPlace,
                onValueChange = { typedPlace = it.take(200) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("A name of the place (helps people find you)") }
            )

            Spacer(Modifier.height(12.dp))
            Text("When?", style = MaterialTheme.typography.titleMedium)
            // A chip is selected when its minute value equals minutesAgo, so two choices with the
            // same value would show as selected together.
            FlowRowChips(WHEN_CHOICES, minutesAgo) { minutesAgo = it }

            Spacer(Modifier.height(12.dp))
            // Contact is not part of the submit gate, so it may be left blank.
            OutlinedTextField(
                value = contact,
                onValueChange = { contact = it.take(200) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("How should people reach you? (optional)") },
                supportingText = { Text("A phone number or email you check often") }
            )

            // The police checkbox and report number are shown only for kinds whose isPerson is
            // true.
            if (isPerson) {
                CheckRow(reportedPolice, "I have reported this to police / 911") {
                    reportedPolice = it
                }
                // Unchecking hides the report-number field but keeps its text in state, and that
                // text is still passed to savePost.
                if (reportedPolice) {
                    OutlinedTextField(
                        value = policeRef,
                        onValueChange = { policeRef = it.take(60) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Case or report number (recommended)") }
                    )
                }
            }

            // kind is non-null inside this block. Any kind other than CHILD or ADULT gets the pet
            // wording.
            val relationLabel = when (kind) {
                PostKind.CHILD -> "I am this child's parent, guardian, or family"
                PostKind.ADULT -> "I am family or a caregiver of this person, who needs care"
                else -> "This is my pet (or I'm posting for the owner)"
            }
            CheckRow(responsible, relationLabel) { responsible = it }

            // A null error shows nothing. A non-null one adds a spacer and the message.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = danger)
            }
            Spacer(Modifier.height(12.dp))

            // For example, a pet with a photo, a name, a location and the last box ticked passes.
            // A person with the same fields fails until the police box is ticked too. The
            // description and contact are never checked here.
            val canSubmit = photo != null &&
                name.isNotBlank() &&
                location != null &&
                responsible &&
                (!isPerson || reportedPolice)

            // While busy is true the button is disabled, which blocks a second submit during the
            // save that is already running.
            Button(
                enabled = canSubmit && !busy,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                onClick = {
                    busy = true
                    error = null
                    // The button is enabled only while canSubmit holds, and the form exists only
                    // when kind is set, so photo, kind and location were non-null when it was
                    // clicked. savePost leaves busy set on success, because this screen is left.
                    scope.launch {
                        // Every field is passed as its state holder, so savePost reads the values
                        // when it runs and can write errorState and busyState back.
                        savePost(
                            repo, kind!!, navController, photoState, nameState, descriptionState, locationState,
                            minutesAgoState, typedPlaceState, contactState, reportedPoliceState, policeRefState,
                            errorState, busyState,
                        )
                    }
                }
            ) { Text(if (busy) "Posting…" else "Post to people nearby") }

            // The hint is shown whenever the gate fails. It lists every requirement, not only the
            // ones that are still missing.
            if (!canSubmit) {
                Text(
                    "Needs: a photo, a name, where they were last seen" +
                        (if (isPerson) ", the police report box" else "") +
                        ", and the last box.",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * The whole row carries the toggleable with the Checkbox role, and the Checkbox has no handler of
 * its own, so a tap anywhere on the row calls onChange with the flipped value exactly once.
 */
@Composable
fun CheckRow(checked: Boolean, text: String, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(checked, role = Role.Checkbox, onValueChange = onChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Spacer(Modifier.width(8.dp))
        Text(text)
    }
}

/**
 * Lays out one FilterChip per choice and wraps them onto new lines when the width runs out. A chip
 * is selected when its value equals selected, and tapping a chip reports only its value, leaving
 * the caller to change selected.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowChips(
    choices: List<Pair<String, Int>>,
    selected: Int,
    onSelect: (Int) -> Unit
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        choices.forEach { (label, value) ->
            FilterChip(
                selected = selected == value,
                onClick = { onSelect(value) },
                label = { Text(label) }
            )
        }
    }
}
