/*
 * Two composables handle blocking people. BlockDialog asks for confirmation, runs Blocks.block in
 * a coroutine and shows any failure inside the dialog. BlockedScreen refreshes Blocks once,
 * collects Blocks.people and lists the result of BlockList.listed, with an Unblock button on each
 * row. Both keep a local busy marker while a suspend call runs, and that marker disables their
 * buttons.
 */
package com.zalrinia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zalrinia.app.data.BlockList
import com.zalrinia.app.data.BlockedPerson
import com.zalrinia.app.data.Blocks
import kotlinx.coroutines.launch

/**
 * Asks for confirmation, then blocks a person.
 *
 * The dialog can't be dismissed while the block is in progress.
 */
@Composable
fun BlockDialog(
    person: BlockedPerson,
    onDismiss: () -> Unit,
    onBlocked: () -> Unit,
) {
    // The scope is tied to this composition, so a launched block is cancelled if the dialog leaves
    // the composition.
    val scope = rememberCoroutineScope()
    // While busy is true, it blocks outside dismissal and disables both buttons, and the confirm
    // label reads "Blocking…".
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        try {
                            // onBlocked runs only if block returns without throwing. A failure
                            // skips it and keeps the dialog open with the message.
                            Blocks.block(person.uid, person.name)
                            onBlocked()
                        } catch (e: Exception) {
                            // If the exception has no message, a fixed fallback text is shown
                            // instead of null.
                            error = e.message ?: "Couldn't block them."
                        }
                        // busy is reset after both success and failure, so the user can retry
                        // after an error.
                        busy = false
                    }
                },
            ) { Text(if (busy) "Blocking…" else "Block", color = danger) }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(BlockList.confirmTitle(person.name)) },
        text = {
            Column {
                Text(BlockList.CONFIRM_TEXT)
                // The error is cleared at the start of each attempt, so only the latest failure is
                // shown.
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = danger) }
            }
        },
    )
}

/**
 * The blocked people, so each block can be undone from the same place.
 */
@Composable
fun BlockedScreen(navController: NavHostController) {
    val scope = rememberCoroutineScope()
    // The rows come from this collected state, so the list changes whenever Blocks.people emits.
    val people by Blocks.people.collectAsState()
    // loaded separates "still loading" from "loaded but empty".
    var loaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This holds the uid of the row being unblocked. While it is non-null, every Unblock button is
    // disabled, so only one unblock runs at a time.
    var busyUid by remember { mutableStateOf<String?>(null) }

    // A failed refresh is shown instead of a misleading "no one blocked".
    LaunchedEffect(Unit) {
        // This runs once when the screen enters composition. A thrown refresh becomes an error
        // message instead of a crash, and loaded becomes true either way.
        runCatching { Blocks.refresh() }
            .onFailure { error = "Couldn't load the list: ${it.message}" }
        loaded = true
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        ScreenTitle("Blocked people") { navController.popBackStack() }
        Text(
            "You don't see posts or sightings from people you block. " +
                "They aren't told.",
            color = Color.Gray, style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        error?.let { Text(it, color = danger); Spacer(Modifier.height(8.dp)) }

        // The checks below use shown, not people, so entries that listed leaves out never count
        // toward "empty".
        val shown = BlockList.listed(people)
        when {
            // If people already has entries, they are shown before the refresh finishes. The
            // spinner appears only while nothing is loaded and nothing is shown.
            !loaded && shown.isEmpty() -> CircularProgressIndicator()
            shown.isEmpty() -> Text("You haven't blocked anyone.", color = Color.Gray)
            else -> LazyColumn {
                // Keying by uid keeps each row's identity when another entry disappears.
                items(shown, key = { it.uid }) { person ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            person.shownName,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        TextButton(
                            enabled = busyUid == null,
                            onClick = {
                                busyUid = person.uid; error = null
                                scope.launch {
                                    // Nothing is removed locally. A row goes away only when
                                    // Blocks.people changes, and a failure names the person in the
                                    // error.
                                    runCatching { Blocks.unblock(person.uid) }
                                        .onFailure {
                                            error = "Couldn't unblock ${person.shownName}: " +
                                                it.message
                                        }
                                    // busyUid is cleared after success or failure, so all Unblock
                                    // buttons become active again.
                                    busyUid = null
                                }
                            },
                        ) { Text(if (busyUid == person.uid) "Unblocking…" else "Unblock") }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
