package com.zalrinia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zalrinia.app.data.LostPost
import com.zalrinia.app.data.PostRepository
import kotlinx.coroutines.launch

private val REPORT_REASONS = listOf(
    "This person isn't missing or doesn't want to be found",
    "Fake, spam, or a joke",
    "Inappropriate photo or words",
    "Something else",
)

// --- Reporting ---------------------------------------------------------
@Composable
private fun ReportForm(post: LostPost, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    val repo = remember { PostRepository() }
    var reason by remember { mutableStateOf<String?>(null) }
    var details by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This stays false until the check finishes, so the form can appear briefly first.
    var alreadyReported by remember { mutableStateOf(false) }

    // On open, check whether you've already reported this post, so we can say so instead
    // of offering the form.
    LaunchedEffect(post.id) { alreadyReported = repo.alreadyReported(post.id) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // Going back reports false. Only a sent report calls onDone(true).
        ScreenTitle("Report post", onBack = { onDone(false) })

        if (alreadyReported) {
            Text("You already reported this post. Thank you.")
        } else {
            Text("Why?", style = MaterialTheme.typography.titleMedium)
            REPORT_REASONS.forEach { r ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(selected = reason == r, role = Role.RadioButton, onClick = { reason = r })
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row carries the click, so the radio passes null and the row is the
                    // single selectable target.
                    RadioButton(selected = reason == r, onClick = null)
                    Spacer(Modifier.width(8.dp)); Text(r)
                }
            }
            // Details are capped at 200 characters, and any longer typed or pasted text is cut
            // off.
            OutlinedTextField(
                value = details, onValueChange = { v -> details = v.take(200) },
                label = { Text("Anything else we should know? (optional)") },
                modifier = Modifier.fillMaxWidth(),
            )
            if (error != null) Text(error!!, color = Danger)
            Spacer(Modifier.height(12.dp))
            // The button is enabled only once a reason is picked, which is why reason!! above
            // cannot throw. It stays disabled while sending, so one tap sends one report.
            Button(
                onClick = {
                    sending = true
                    scope.launch {
                        // Without a signed-in user nothing is sent. Sending is reset here so the
                        // button becomes usable again once the error shows.
                        val uid = repo.currentUserId ?: run { error = "Sign in to report."; sending = false; return@launch }
                        val my = CachedProfile.current
                        // Initials come from the first letters of the two names, upper-cased. "ann
                        // lee" gives "AL". An empty last name gives " ", which trim drops, so the
                        // result is "A". An empty first name gives '?'.
                        val report = NewReport(
                            postId = post.id, postType = post.type,
                            reporterId = uid, reporterName = my?.displayName ?: (repo.auth.currentUser?.displayName ?: ""),
                            reason = reason!!, details = details,
                            postOwnerId = post.userId, postHeadline = "${post.firstNameOrFull} ${post.lastName}".trim(),
                            postSummary = if (post.type == PostType.LOOKING) "Seeking ${post.lay.label} (${post.session.label})" else "${post.category} · ${post.location}",
                            postPhotoUrl = post.displayPhotoUrl,
                            postInitials = (post.firstNameOrFull.firstOrNull()?.uppercaseChar() ?: '?') + (post.lastName.firstOrNull()?.uppercaseChar() ?: ' ').toString().trim(),
                            postColorHex = if (post.type == PostType.LOOKING) "#FF4DC4" else "#FFB24D",
                        )
                        // Sending is cleared on both outcomes. Only an FtApi.Failure has its own
                        // message shown; any other error falls back to the generic text.
                        repo.reportPost(report) { r ->
                            sending = false
                            r.fold(
                                onSuccess = { onDone(true) },
                                onFailure = { e -> error = (e as? FtApi.Failure)?.message ?: "Couldn't send that. Try again." },
                            )
                        }
                    }
                },
                enabled = reason != null && !sending,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (sending) "Sending…" else "Send report") }
        }
    }
}
