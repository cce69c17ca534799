package com.zalrinia.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zalrinia.app.data.BlockList
import com.zalrinia.app.data.BlockedPerson
import com.zalrinia.app.data.Blocks
import com.zalrinia.app.data.LostPost
import com.zalrinia.app.data.PostKind
import com.zalrinia.app.data.PostRepository
import com.zalrinia.app.data.Sighting
import com.zalrinia.app.location.LatLng
import com.zalrinia.app.location.LocationHelper
import com.zalrinia.app.util.Geo
import com.zalrinia.app.util.TimeText
import com.zalrinia.app.work.NewPostsWorker
import kotlinx.coroutines.launch

private val REPORT_REASONS = listOf(
    "This person isn't missing or doesn't want to be found",
    "Fake, spam, or a joke",
    "Inappropriate photo or words",
    "Something else",
)

@Composable
fun PostDetailScreen(navController: NavHostController, postId: String, startReport: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { PostRepository() }
    val locationHelper = remember { LocationHelper(context) }
    val myUid = remember { com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.uid }

    val post = remember { mutableStateOf<LostPost?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val photo = remember { mutableStateOf<String?>(null) }
    val myLocation = remember { mutableStateOf<LatLng?>(null) }
    val sightings = remember { mutableStateOf(emptyList<Sighting>()) }
    val notice = remember { mutableStateOf<String?>(null) }
    val mode = remember { mutableStateOf(if (startReport) Mode.REPORT else Mode.VIEW) }
    val reload = remember { mutableIntStateOf(0) }
    val confirm = remember { mutableStateOf<String?>(null) }
    val blocked by Blocks.people.collectAsState()
    // Recomputed only when the blocked list changes, not on every recomposition.
    val blockedIds = remember(blocked) { BlockList.uids(blocked) }
    var blockTarget by remember { mutableStateOf<BlockedPerson?>(null) }
    // Incrementing reload re-runs this load. The photo and location guards below skip refetching
    // on those reruns, so a reload only refreshes the post and its sightings.
    LaunchedEffect(postId, reload.intValue) {
        try {
            Blocks.ensureLoaded()
            val found = repository.get(postId)
            if (found == null) {
                loadError.value = "This post was removed."
                return@LaunchedEffect
            }
            post.value = found
            NewPostsWorker.markSeen(context, found.id)
            // Found posts never fetch the full photo. After marking found, the photo is cleared
            // and the reload that follows does not fetch it again.
            if (photo.value == null && !found.isFound) photo.value = repository.photo(found.id)
            // A failed sightings read falls back to an empty list.
            sightings.value = runCatching { repository.sightings(found) }.getOrDefault(emptyList())
            // Only the poster records the current sightings count as already known to
            // NewPostsWorker.
            if (found.posterUid == myUid) {
                NewPostsWorker.sightingsKnown(context, found.id, found.sightingsCount)
            }
            if (myLocation.value == null) myLocation.value = locationHelper.lastKnown()
        } catch (e: Exception) {
            loadError.value = "Couldn't open this post: ${e.message}"
        }
    }
    val shown = post.value
    // Until a post loads, this shows a spinner, or the load error once one is set.
    if (shown == null) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            ScreenTitle("Missing") { navController.popBackStack() }
            val error = loadError.value
            if (error != null) Text(error, color = danger) else CircularProgressIndicator()
        }
        return
    }
    val isMine = shown.posterUid == myUid
    // This check comes before the mode switch, so a blocked poster's post cannot reach the
    // sighting or report forms, even when the screen opened with startReport.
    if (BlockList.hidesPost(shown, myUid, blockedIds)) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            ScreenTitle(if (shown.postKind == PostKind.PET) "Lost pet" else "Missing") {
                navController.popBackStack()
            }
            Text("You blocked ${shown.posterName}, so their posts and sightings are hidden from you.")
            TextButton(onClick = {
                scope.launch {
                    // Unblocking updates Blocks.people, which recomputes blockedIds. This check
                    // then passes without a reload.
                    runCatching { Blocks.unblock(shown.posterUid) }
                        .onFailure { loadError.value = "Couldn't unblock." }
                }
            }) { Text("Unblock ${shown.posterName}") }
            loadError.value?.let { Text(it, color = danger) }
        }
        return
    }
    // The sighting and report forms replace the whole screen and return early. The post view is
    // drawn only in VIEW mode.
    when (mode.value) {
        Mode.SIGHTING -> {
            SightingForm(shown) { submitted ->
                mode.value = Mode.VIEW
                if (submitted) {
                    notice.value = "Thank you. ${shown.posterName} has been sent your sighting."
                    // Reloading picks up the new sighting and the updated sightings count.
                    reload.intValue++
                }
            }
            return
        }
        Mode.REPORT -> {
            ReportForm(shown) { sent ->
                // Cancelling a report that opened this screen leaves the screen.
                if (startReport && !sent) navController.popBackStack() else {
                    mode.value = Mode.VIEW
                    if (sent) notice.value = "Thanks, an admin will look at this post."
                }
            }
            return
        }
        Mode.VIEW -> Unit
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        ScreenTitle(if (shown.postKind == PostKind.PET) "Lost pet" else "Missing") {
            navController.popBackStack()
        }
        if (shown.isFound) {
            Card(
                colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F5E9)),
            ) {
                Text(
                    "Recovered",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    color = Color(0xFF2E7D32),
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            // The full photo is used once loaded. Until then, or if none exists, the post's thumb
            // is shown.
            Base64Image(
                photo.value ?: shown.thumb,
                Modifier.fillMaxWidth().height(300.dp).clip(RoundedCornerShape(12.dp)),
                false,
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            KindBadge(shown.postKind)
            Spacer(Modifier.width(8.dp))
            Text(shown.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        // Three or more reports show a caution line to viewers.
        if (shown.reportCount >= 3) {
            Text(
                "Several people flagged this post. Use caution; an admin will review it.",
                color = danger,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text("Last seen ${TimeText.ago(shown.lastSeenAt)} (${TimeText.full(shown.lastSeenAt)})", fontWeight = FontWeight.SemiBold)
        if (shown.lastSeenPlace.isNotBlank()) Text(shown.lastSeenPlace)
        myLocation.value?.let {
            val km = Geo.distanceKm(it.lat, it.lng, shown.lat, shown.lng)
            Text("${Geo.formatDistance(km)} from you", color = Color.Gray)
        }
        if (shown.description.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(shown.description)
        }
        Spacer(Modifier.height(8.dp))
        // The police line appears only for person kinds, and the report number is added only when
        // one is set.
        val people = if (shown.postKind.isPerson()) " \u00b7 reported to police" else ""
        val report = if (shown.policeReportNo.isNotBlank()) " (report #${shown.policeReportNo})" else ""
        Text("Posted by ${shown.posterName}$people$report", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        if (shown.contact.isNotBlank()) Text("Contact: ${shown.contact}", style = MaterialTheme.typography.bodyMedium)
        notice.value?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Color(0xFF2E7D32))
        }
        Spacer(Modifier.height(12.dp))
        if (!shown.isFound) {
            // Only other people can report a sighting.
            if (!isMine) {
                Button(onClick = { mode.value = Mode.SIGHTING }, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                    Text("I've seen this person")
                }
                Text(
                    "Don't chase or confront. If someone is in danger, call 911.",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row {
                OutlinedButton(
                    onClick = { openMaps(context, shown.lat, shown.lng, shown.name) },
                    modifier = Modifier.weight(1f),
                ) { Text("Open map") }
                Spacer(Modifier.width(8.dp))
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            val text = "Missing: ${shown.name}. Last seen ${TimeText.full(shown.lastSeenAt)}"
                            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                            context.startActivity(Intent.createChooser(send, null))
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("Share") }
            }
        }
        // Only the poster's list is filtered by blocked reporters. For anyone else, the list is
        // headed as their own sightings.
        val visibleSightings = if (isMine) BlockList.sightings(sightings.value, blockedIds) else sightings.value
        if (visibleSightings.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text(
                if (isMine) "Sightings (${visibleSightings.size})" else "Your sightings",
                style = MaterialTheme.typography.titleMedium,
            )
            for (sighting in visibleSightings) {
                // The poster can block people who sent sightings, but not themselves.
                val canBlock = isMine && sighting.reporterUid != myUid
                // A null onBlock tells SightingCard to offer no block action for that sighting.
                val onBlock: (() -> Unit)? = if (canBlock) {
                    { blockTarget = BlockedPerson(sighting.reporterUid, sighting.reporterName) }
                } else null
                SightingCard(sighting, myLocation.value, onBlock)
            }
        } else if (isMine && !shown.isFound) {
            Spacer(Modifier.height(16.dp))
            Text(
                "No sightings yet. You'll get a notification when someone reports one.",
                color = Color.Gray,
            )
        }
        Spacer(Modifier.height(20.dp))
        if (isMine) {
            if (!shown.isFound) {
                Button(
                    onClick = { confirm.value = "found" },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32)),
                ) { Text("Mark as found") }
                // A post stays up for 14 days from when it became active.
                val left = ((shown.activeSince?.time ?: 0L) + 1209600000L - System.currentTimeMillis()).coerceAtLeast(0L)
                // The post expires 1209600000 ms, which is 14 days, after activeSince. For
                // example, 90000000 ms left shows as 1 day, and 50000000 ms left shows as 13
                // hours. A null activeSince counts as 0, so it shows 0 more hours.
                val days = left / 86400000L
                Text(
                    if (days >= 1L) "Stays up $days more days." else "Stays up ${left / 3600000L} more hours.",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = {
                    scope.launch {
                        repository.renew(shown.id)
                        // The notice and reload follow renew, so the days-left text is
                        // recalculated from the refreshed activeSince.
                        notice.value = "Your post stays up for another 14 days."
                        reload.intValue++
                    }
                }) { Text("Keep it up longer") }
            }
            TextButton(onClick = { confirm.value = "delete" }) { Text("Delete this post", color = danger) }
        } else {
            Row {
                TextButton(onClick = { mode.value = Mode.REPORT }) { Text("Report this post", color = Color.Gray) }
                TextButton(
                    onClick = { blockTarget = BlockedPerson(shown.posterUid, shown.posterName) },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Block ${shown.posterName}", color = Color.Gray, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }

        Spacer(Modifier.height(24.dp))
    }
    // Blocking the poster leaves the screen, because the post would only show the blocked notice.
    // Blocking a sighting's reporter keeps the screen open, and the recomputed blockedIds hides
    // their sightings.
    blockTarget?.let { target ->
        BlockDialog(target, { blockTarget = null }) {
            blockTarget = null
            // The poster and a sighting reporter are told apart by uid alone.
            if (target.uid == shown.posterUid) {
                navController.popBackStack()
            } else {
                notice.value = "Blocked ${target.shownName}. Their sightings are hidden from you."
            }
        }
    }
    // confirm holds "found" or "delete". Any value other than "found" takes the delete path.
    confirm.value?.let { action ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = null
                    scope.launch {
                        // The back navigation after a delete runs only if the delete returns. Any
                        // failure in either action becomes a notice instead.
                        runCatching {
                            if (action == "found") {
                                repository.markFound(shown.id)
                                // The photo is cleared before the reload so the Recovered card
                                // replaces the image. The found-post guard in the load then keeps
                                // it from being fetched again.
                                photo.value = null
                                reload.intValue++
                            } else {
                                repository.delete(shown.id)
                                navController.popBackStack()
                            }
                        }.onFailure { notice.value = "That didn't work: ${it.message}" }
                    }
                }) { Text(if (action == "found") "Mark found" else "Delete") }
            },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text("Cancel") } },
            title = { Text(if (action == "found") "Mark ${shown.name} as found?" else "Delete this post?") },
            text = {
                Text(
                    if (action == "found") {
                        "The post leaves everyone's list, and its photo and all sightings are deleted. This can't be undone."
                    } else {
                        "The post, its photo and all sightings are deleted. This can't be undone."
                    }
                )
            },
        )
    }
}
