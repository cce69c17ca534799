/*
 * Shows one lost-person or lost-pet post, loaded by id in a LaunchedEffect that reruns whenever
 * the `reload` counter is bumped. Depending on state, the screen draws a loading or error view, a
 * blocked-poster notice, a sighting form, a report form, or the full detail view. Child forms
 * report back through callbacks that switch `mode`, set `notice` or bump `reload`. Two nullable
 * states, `blockTarget` and `confirm`, open the block dialog and the found/delete dialog after the
 * main column. The sharing, map, sighting card and form helpers below serve that screen.
 */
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
import com.google.firebase.auth.FirebaseAuth
import com.zalrinia.app.data.BlockList
import com.zalrinia.app.data.BlockedPerson
import com.zalrinia.app.data.Blocks
import com.zalrinia.app.data.LostPost
import com.zalrinia.app.data.POST_ACTIVE_MS
import com.zalrinia.app.data.PostKind
import com.zalrinia.app.data.PostRepository
import com.zalrinia.app.data.REPORTS_TO_FLAG
import com.zalrinia.app.data.Sighting
import com.zalrinia.app.location.LatLng
import com.zalrinia.app.location.LocationHelper
import com.zalrinia.app.util.Geo
import com.zalrinia.app.util.TimeText
import com.zalrinia.app.work.NewPostsWorker
import kotlinx.coroutines.launch
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.ui.semantics.Role
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.zalrinia.app.util.Photos
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

/**
 * With `startReport` set, the screen opens straight into the report form, and cancelling that form
 * pops the screen. All screen state lives in `remember` slots, so it survives recomposition but
 * not leaving the screen.
 */
@Composable
fun PostDetailScreen(navController: NavHostController, postId: String, startReport: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the repository and location helper are created once per composition, not on
    // every recomposition.
    val repository = remember { PostRepository() }
    val locationHelper = remember { LocationHelper(context) }
    // Read once. When nobody is signed in this is null, and `isMine` then depends on whether
    // `posterUid` equals null.
    val myUid = remember { FirebaseAuth.getInstance().currentUser?.uid }

    val post = remember { mutableStateOf<LostPost?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val photo = remember { mutableStateOf<String?>(null) }
    val myLocation = remember { mutableStateOf<LatLng?>(null) }
    val sightings = remember { mutableStateOf(emptyList<Sighting>()) }
    val notice = remember { mutableStateOf<String?>(null) }
    // `startReport` only sets the first value, because `remember` has no key; later changes to the
    // argument do not reset the mode.
    val mode = remember { mutableStateOf(if (startReport) Mode.REPORT else Mode.VIEW) }
    // Incrementing this counter restarts the LaunchedEffect below, since it is one of its keys,
    // and that refetches the post and its sightings.
    val reload = remember { mutableIntStateOf(0) }
    val confirm = remember { mutableStateOf<String?>(null) }
    // The block list is collected as state, and the id set is rebuilt only when that list changes,
    // not on every recomposition.
    val blocked by Blocks.people.collectAsState()
    val blockedIds = remember(blocked) { BlockList.uids(blocked) }
    // A non-null value opens BlockDialog for that person; setting it back to null closes it.
    var blockTarget by remember { mutableStateOf<BlockedPerson?>(null) }
    // A change of `postId` or `reload` cancels any running load and starts a new one.
    LaunchedEffect(postId, reload.intValue) {
        try {
            Blocks.ensureLoaded()
            val found = repository.get(postId)
            if (found == null) {
                // The message is displayed only while `post` is still null (the loading view) or
                // in the blocked view; a reload that finds nothing leaves an earlier post on
                // screen.
                loadError.value = "This post was removed."
                return@LaunchedEffect
            }
            post.value = found
            // Every successful load marks the post as seen for the new-posts worker.
            NewPostsWorker.markSeen(context, found.id)
            // The full photo is fetched at most once while this composition lives, because reloads
            // see a non-null `photo`. It is never fetched for a recovered post.
            if (photo.value == null && !found.isFound) photo.value = repository.photo(found.id)
            // A failed sightings read falls back to an empty list.
            sightings.value = runCatching { repository.sightings(found) }.getOrDefault(emptyList())
            if (found.posterUid == myUid) {
                // Only the poster records the current sightings count as known to the worker.
                NewPostsWorker.sightingsKnown(context, found.id, found.sightingsCount)
            }
            // The last known location is fetched once and reused across reloads for the distance
            // lines.
            if (myLocation.value == null) myLocation.value = locationHelper.lastKnown()
        } catch (e: Exception) {
            loadError.value = "Couldn't open this post: ${e.message}"
        }
    }
    // Local copy so smart casts work and every branch below reads the same post.
    val shown = post.value
    // Until a post arrives, this view shows a spinner, or the load error once one is set.
    if (shown == null) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            ScreenTitle("Missing") { navController.popBackStack() }
            val error = loadError.value
            if (error != null) Text(error, color = danger) else CircularProgressIndicator()
        }
        return
    }
    val isMine = shown.posterUid == myUid
    // Checked before the form modes, so a blocked poster's post can't be reported or sighted from
    // here either.
    if (BlockList.hidesPost(shown, myUid, blockedIds)) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            ScreenTitle(if (shown.postKind == PostKind.PET) "Lost pet" else "Missing") {
                navController.popBackStack()
            }
            Text("You blocked ${shown.posterName}, so their posts and sightings are hidden from you.")
            TextButton(onClick = {
                scope.launch { unblockPoster(shown, loadError) }
            }) { Text("Unblock ${shown.posterName}") }
            loadError.value?.let { Text(it, color = danger) }
        }
        return
    }
    // Both form modes return early, so the detail column and the dialogs are not drawn while a
    // form is open.
    when (mode.value) {
        Mode.SIGHTING -> {
            SightingForm(shown) { submitted ->
                mode.value = Mode.VIEW
                if (submitted) {
                    notice.value = "Thank you. ${shown.posterName} has been sent your sighting."
                    // Bumping the counter refetches the post and sightings, so the new sighting
                    // shows in the list.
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
        // A recovered post shows a badge in place of the photo, matching the load step that skips
        // the photo fetch.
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
        // At or above the flag threshold of reports, a caution line appears for every viewer, the
        // poster included.
        if (shown.reportCount >= REPORTS_TO_FLAG) {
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
            // Recomputed on each recomposition from the last known location, so it appears only
            // once a location was found.
            val km = Geo.distanceKm(it.lat, it.lng, shown.lat, shown.lng)
            Text("${Geo.formatDistance(km)} from you", color = Color.Gray)
        }
        if (shown.description.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(shown.description)
        }
        Spacer(Modifier.height(8.dp))
        // The police text depends only on the kind, and the report number on whether one is filled
        // in. For example, a pet post with report number 123 shows " (report #123)" without the
        // police text.
        val police = if (shown.postKind.isPerson) " \u00b7 reported to police" else ""
        val report = if (shown.policeReportNo.isNotBlank()) " (report #${shown.policeReportNo})" else ""
        Text("Posted by ${shown.posterName}$police$report", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        if (shown.contact.isNotBlank()) Text("Contact: ${shown.contact}", style = MaterialTheme.typography.bodyMedium)
        notice.value?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Color(0xFF2E7D32))
        }
        Spacer(Modifier.height(12.dp))
        // Sighting, map and share actions are offered only while the post is still active.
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
                    onClick = { scope.launch { sharePost(context, shown, photo) } },
                    modifier = Modifier.weight(1f),
                ) { Text("Share") }
            }
        }
        // Only the poster's list is filtered by the block list; anyone else sees the list exactly
        // as loaded, under the heading "Your sightings".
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
                val left = ((shown.activeSince?.time ?: 0L) + POST_ACTIVE_MS - System.currentTimeMillis()).coerceAtLeast(0L)
                // The post expires POST_ACTIVE_MS, which is 14 days, after activeSince. For
                // example, 90000000 ms left shows as 1 day, and 50000000 ms left shows as 13
                // hours. A null activeSince counts as 0, so it shows 0 more hours.
                val days = left / 86400000L
                // With `left` at exactly 86400000 ms, `days` is 1 and the day wording is used;
                // anything below that falls to whole hours, rounded down.
                Text(
                    if (days >= 1L) "Stays up $days more days." else "Stays up ${left / 3600000L} more hours.",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The notice and reload follow keepUp, so the days-left text is recalculated from
                // the refreshed activeSince.
                TextButton(onClick = { scope.launch { keepPostUp(repository, shown, notice, reload) } }) { Text("Keep it up longer") }
            }
            // Deletion is offered to the poster whether or not the post was marked found.
            TextButton(onClick = { confirm.value = "delete" }) { Text("Delete this post", color = danger) }
        } else {
            Row {
                // Non-posters get report and block actions instead; the block label is cut to one
                // line so a long name can't push the report button out.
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
    // Dismiss only clears the target. On confirm, blocking the poster pops the screen, since the
    // post would now be hidden, while blocking a sighting reporter stays here and explains the
    // change through `notice`.
    blockTarget?.let { target ->
        BlockDialog(target, { blockTarget = null }) {
            blockTarget = null
            if (target.uid == shown.posterUid) {
                navController.popBackStack()
            } else {
                notice.value = "Blocked ${target.shownName}. Their sightings are hidden from you."
            }
        }
    }
    // `confirm` holds "found" or "delete". The title and text compare against "found", so any
    // other value gets the delete wording.
    confirm.value?.let { action ->
        AlertDialog(
            onDismissRequest = dismissConfirm(confirm),
            confirmButton = {
                TextButton(onClick = confirmAction(scope, confirm, action, repository, shown, navController, notice, photo, reload)) {
                    ConfirmButtonLabel(action)
                }
            },
            dismissButton = { TextButton(onClick = dismissConfirm(confirm)) { Text("Cancel") } },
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

/**
 * Each string is both the label and the stored reason; selection compares the picked value with
 * these strings by equality.
 */
private val REPORT_REASONS = listOf(
    "This person isn't missing or doesn't want to be found",
    "Fake, spam, or a joke",
    "Inappropriate photo or words",
    "Something else",
)

// --- Reporting ---------------------------------------------------------
@Composable
private fun ReportForm(post: LostPost, onDone: (Boolean) -> Unit) {
    // Each field is kept both as its MutableState and as a delegated var. The UI reads the plain
    // vars, while the State objects are passed to ReportSubmitter so it can write results back.
    val scope = rememberCoroutineScope()
    val repo = remember { PostRepository() }
    val reasonState = remember { mutableStateOf<String?>(null) }
    var reason by reasonState
    val detailsState = remember { mutableStateOf("") }
    var details by detailsState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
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
        ScreenTitle("Report post", onBack = { onDone(false) })

        // `alreadyReported` starts false, so the form is drawn until the check returns and then
        // switches to the thank-you line.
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
                    RadioButton(selected = reason == r, onClick = null)
                    Spacer(Modifier.width(8.dp)); Text(r)
                }
            }
            // Input is cut to 200 characters; pasting longer text keeps only the first 200.
            OutlinedTextField(
                value = details, onValueChange = { v -> details = v.take(200) },
                label = { Text("Anything else we should know? (optional)") },
                modifier = Modifier.fillMaxWidth(),
            )
            // Any error message is shown above the send button.
            if (error != null) Text(error!!, color = danger)
            Spacer(Modifier.height(12.dp))
            // The button is enabled only once a reason is picked, which is why ReportSubmitter's reason!!
            // cannot throw. It stays disabled while sending, so one tap sends one report.
            Button(
                onClick = {
                    sending = true
                    scope.launch { ReportSubmitter(repo, post, onDone, reasonState, detailsState, errorState, sendingState)() }
                },
                enabled = reason != null && !sending,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (sending) "Sending…" else "Send report") }
        }
    }
}

/**
 * Example: lat 1.5, lng 2.5 and place "Park" give "geo:1.5,2.5?q=1.5,2.5(Park)". The place is
 * URI-encoded so spaces or brackets in it don't break the query.
 */
internal fun openMaps(context: Context, lat: Double, lng: Double, place: String) {
    val geo = Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(place)})")
    // If no maps app is installed this will throw; fall back to a normal browser link.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, geo)) }.onFailure {
        // If the browser link also fails, that second failure is swallowed and nothing opens.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Geo.mapsUrl(lat, lng)))) }
    }
}

/**
 * Builds a share text from the post, decodes the full photo or the thumbnail off the main thread,
 * and either shares text alone or writes a JPEG to the cache and attaches it.
 * FLAG_ACTIVITY_NEW_TASK is added because the context passed in need not be an Activity.
 */
internal suspend fun share(context: Context, post: LostPost, fullPhoto: String?) {
    // Only person posts get the 911 line; a lost pet does not.
    val type = when (post.postKind) {
        PostKind.CHILD -> "MISSING CHILD"
        PostKind.ADULT -> "MISSING PERSON"
        PostKind.PET -> "LOST PET"
    }
    // Example for a child post: "MISSING CHILD: Sam", then "Last seen <time> near <place>.", then
    // the description, contact and 911 lines when they apply, a map link and the app line.
    val lines = buildString {
        append("$type: ${post.name}\n")
        append("Last seen ${TimeText.full(post.lastSeenAt)}")
        if (post.lastSeenPlace.isNotBlank()) append(" near ${post.lastSeenPlace}")
        append(".\n")
        if (post.description.isNotBlank()) append("${post.description}\n")
        if (post.contact.isNotBlank()) append("Contact: ${post.contact}\n")
        if (post.postKind.isPerson) append("If you see them, call 911.\n")
        append("Map: ${Geo.mapsUrl(post.lat, post.lng)}\n")
        append("Shared from the Find Them app.")
    }
    val send = Intent(Intent.ACTION_SEND)
        .putExtra(Intent.EXTRA_TEXT, lines)
        .putExtra(Intent.EXTRA_SUBJECT, "$type: ${post.name}")

    // The full-size photo, once loaded, wins over the post's thumbnail; without any photo the
    // share goes out as text only.
    val bmp = withContext(Dispatchers.Default) { Photos.decode(fullPhoto ?: post.thumb) }

    // With no decodable image, the share goes out as plain text only.
    if (bmp == null) {
        send.type = "text/plain"
        context.startActivity(Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return
    }

    // Saved as a real file and handed over read-only through FileProvider, never a file:// URI.
    val file = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "shared")
        // mkdirs returns false when the folder already exists, which is harmless here; its result
        // is ignored.
        dir.mkdirs()
        // The file is named by post id, so sharing the same post again overwrites one file instead
        // of adding new ones.
        dir.resolve("missing-${post.id}.jpg").also { f ->
            FileOutputStream(f).use { out -> bmp.compress(Bitmap.CompressFormat.JPEG, 90, out) }
        }
    }
    // The authority is the package name plus ".files", which must match the FileProvider declared
    // for the app.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    send.type = "image/jpeg"
    send.putExtra(Intent.EXTRA_STREAM, uri)
    // Grants the receiving app temporary read access to the content URI.
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

// One sighting in a card: time and reporter, distance from the viewer, note, photo and actions.
@Composable
private fun SightingCard(s: Sighting, here: LatLng?, onBlock: (() -> Unit)? = null) {
    // The distance line needs the viewer's location, and the block button appears only when the
    // caller passes `onBlock`. The weight with `fill = false` lets that button shrink to fit
    // beside Navigate.
    val ctx = LocalContext.current
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text("${TimeText.ago(s.seenAt)} \u00b7 by ${s.reporterName}", fontWeight = FontWeight.SemiBold)
            if (here != null) {
                val d = Geo.formatDistance(
                    Geo.distanceKm(here.lat, here.lng, s.lat, s.lng)
                )
                Text("$d from you", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            if (s.note.isNotBlank()) Text(s.note)
            if (s.photo.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Base64Image(s.photo, Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(8.dp)), false)
            }
            Row {
                TextButton(onClick = OpenMapsAction(ctx, s)) { Text("Navigate") }
                if (onBlock != null) {
                    TextButton(onClick = onBlock, modifier = Modifier.weight(1f, fill = false)) { SightingReporterLabel(s)(this) }
                }
            }
        }
    }
}

@Composable
private fun SightingForm(
    post: LostPost,
    onDone: (sent: Boolean) -> Unit
) {
    // Collects where, when, a note and an optional camera preview photo for one sighting. Sending
    // stays disabled until a spot is known, either from GPS or from a typed address.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { PostRepository() }
    val loc = remember { LocationHelper(ctx) }

    val spotState = remember { mutableStateOf<LatLng?>(null) }
    var spot by spotState
    val spotTextState = remember { mutableStateOf("Finding your location…") }
    var spotText by spotTextState
    val addressInputState = remember { mutableStateOf("") }
    var addressInput by addressInputState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val minutesAgoState = remember { mutableIntStateOf(0) } // 0 = just now
    var minutesAgo by minutesAgoState
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState

    // The preview contract returns a small Bitmap, or null when the camera is cancelled; null
    // keeps any earlier photo.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp != null) photo = bmp
    }

    // Get GPS location once when this screen opens.
    LaunchedEffect(Unit) {
        // Suspends until a current fix is obtained or the attempt gives up with null.
        val p = loc.current()
        // A spot used from a typed address while this lookup ran is the user's choice, so it stays.
        if (spot != null) return@LaunchedEffect
        if (p == null) {
            spotText = "Couldn't get your location. Type where you saw them below."
        } else {
            spot = p
            val name = loc.describe(p)
            // Looking up the place name suspends too, so a typed address may have replaced the
            // spot meanwhile; the check keeps that choice's text from being overwritten.
            if (spot != p) return@LaunchedEffect
            spotText = "Where you are now" + (if (name != null) " ($name)" else "")
        }
    }
    

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {

    ScreenTitle("I saw ${post.name}", { onDone(false) })
    Text("Only ${post.posterName} (who posted) will see this.", color = Color.Gray)
    Spacer(Modifier.height(12.dp))

    Text("Where?", style = MaterialTheme.typography.titleMedium)
    Text(spotText, style = MaterialTheme.typography.bodySmall)
    // Location: use current location, or type an address.
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = addressInput,
            onValueChange = { addressInput = it },
            modifier = Modifier.weight(1f),
            label = { Text("Or type an address") },
            singleLine = true
        )
        // The button is enabled only for non-blank input; the lookup receives the address, text
        // and spot states so it can update all three.
        TextButton(onClick = { scope.launch { SpotLookup(loc, addressInputState, spotTextState, spotState)() } },
            enabled = addressInput.isNotBlank()) {
            Text("Use")
        }
    }

    Spacer(Modifier.height(8.dp))
    Text("When?", style = MaterialTheme.typography.titleMedium)
    // Each chip pairs a label with minutes before now; the selected chip is the one matching
    // `minutesAgo`.
    FlowRowChips(
        listOf("Right now" to 0, "10 min ago" to 10, "30 min ago" to 30, "1 hr ago" to 60, "3 hrs ago" to 180),
        minutesAgo,
        { minutesAgo = it }
    )
    Spacer(Modifier.height(8.dp))
    // The note is capped at 500 characters, keeping the first 500 of longer input.
    OutlinedTextField(
        value = note, onValueChange = { note = it.take(500) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Anything else? (optional)") },
        minLines = 3,
    )
    Spacer(Modifier.height(8.dp))

    photo?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(180.dp),
            contentScale = ContentScale.Fit
        )
    }
    // TakePicturePreview takes no input, so null is passed to launch.
    OutlinedButton(onClick = { cameraLauncher.launch(null) }) {
        Text(if (photo == null) "Add a photo (optional)" else "Retake photo")
    }

    if (err != null) Text(err!!, color = danger)

    Spacer(Modifier.height(12.dp))
    // Requires a known spot, and stays off while a send is in flight so one tap sends once.
    Button(
        onClick = {
            sending = true
            // The photo is encoded on every attempt, and sending is reset only on a failure, so
            // the button shows the send label again and can be retried.
            scope.launch {
                SightingSubmitter(photo, repo, post, onDone, spotState, noteState, minutesAgoState, errState, sendingState).send()
            }
        },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = spot != null && !sending
    ) { Text(if (sending) "Sending…" else "Send to ${post.posterName}") }
}
}
