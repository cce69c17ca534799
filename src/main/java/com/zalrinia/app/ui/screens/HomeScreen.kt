package com.zalrinia.app.ui.screens

import android.Manifest
import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.accompanist.permissions.rememberPermissionState
import com.google.firebase.auth.FirebaseAuth
import com.zalrinia.app.data.AdminLink
import com.zalrinia.app.data.BlockList
import com.zalrinia.app.data.BlockedPerson
import com.zalrinia.app.data.Blocks
import com.zalrinia.app.data.NearbyPost
import com.zalrinia.app.data.PostRepository
import com.zalrinia.app.location.LocationHelper
import com.zalrinia.app.tips.Tips
import com.zalrinia.app.work.NewPostsWorker

/** Who is missing near you, the way to report someone, and the account menu. */
@Composable
fun HomeScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { PostRepository() }
    val locationHelper = remember { LocationHelper(context) }
    val myUid = remember { FirebaseAuth.getInstance().currentUser?.uid.orEmpty() }

    // null until the first load has answered, so the status item can show its spinner.
    val posts = remember { mutableStateOf<List<NearbyPost>?>(null) }
    val loading = remember { mutableStateOf(true) }
    val status = remember { mutableStateOf<String?>(null) }
    val hasLocation = remember { mutableStateOf(false) }
    val isAdmin = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val blockTarget = remember { mutableStateOf<BlockedPerson?>(null) }
    val showTips = remember { mutableStateOf(false) }
    val confirmSignOut = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val tipShelf = remember { Tips.model(context).shelf }.collectAsState()
    val blocked by Blocks.people.collectAsState()
    val permissions = rememberMultiplePermissionsState(
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
    )
    val located = permissions.permissions.any { it.status.isGranted }
    val notifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        rememberPermissionState(Manifest.permission.POST_NOTIFICATIONS)
    } else null

    LaunchedEffect(Unit) { isAdmin.value = AdminLink.hasAdminClaim() }
    // Runs again once the location permission is granted.
    LaunchedEffect(located) {
        loading.value = true
        Blocks.ensureLoaded()
        val here = locationHelper.current()
        hasLocation.value = here != null
        if (here == null) {
            status.value = if (located) "Couldn't get your location. Check that location is on." else "Allow location to see who is missing near you."
        } else {
            NewPostsWorker.schedule(context)
            if (notifications?.status?.isGranted == false) notifications.launchPermissionRequest()
            try {
                posts.value = repository.nearby(here.lat, here.lng, NewPostsWorker.RADIUS_KM)
                status.value = null
            } catch (e: Exception) {
                status.value = "Couldn't load posts near you: ${e.message}"
            }
        }
        loading.value = false
    }

    val shown = posts.value?.let { BlockList.posts(it, BlockList.uids(blocked)) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row {
            Text("Missing near you", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Box {
                IconButton(onClick = { menu.value = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Menu") }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    DropdownMenuItem(text = { Text("My posts") }, onClick = { menu.value = false; navController.navigate("my_posts") })
                    DropdownMenuItem(text = { Text("Blocked people") }, onClick = { menu.value = false; navController.navigate("blocked") })
                    // Only an account with the admin claim is shown the way in.
                    if (isAdmin.value) DropdownMenuItem(text = { Text("Admin") }, onClick = { menu.value = false; navController.navigate("admin") })
                    DropdownMenuItem(text = { Text("Sign out") }, onClick = { menu.value = false; confirmSignOut.value = true })
                    DropdownMenuItem(text = { Text("Delete account") }, onClick = { menu.value = false; confirmDelete.value = true })
                }
            }
        }
        Button(onClick = { navController.navigate("new_post") }, modifier = Modifier.fillMaxWidth()) { Text("Report someone missing") }
        if (!shown.isNullOrEmpty()) status.value?.let { Text(it, color = danger) }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            LazyColumn(
                content = HomeScreenLazyColumnContent(
                    shown, maxHeight.value, loading, status, hasLocation.value, permissions,
                    myUid, navController, blockTarget, tipShelf, showTips,
                ),
            )
        }
    }

    blockTarget.value?.let { person -> BlockDialog(person, { blockTarget.value = null }) { blockTarget.value = null } }
    if (showTips.value) TipDialog { showTips.value = false }
    if (confirmSignOut.value) {
        AlertDialog(
            onDismissRequest = DismissSignOutClick(confirmSignOut),
            confirmButton = { TextButton(onClick = SignOutClick(scope, confirmSignOut, context, navController)) { Text("Sign out") } },
            dismissButton = { TextButton(onClick = DismissSignOutClick(confirmSignOut)) { Text("Cancel") } },
            title = { Text("Sign out?") },
        )
    }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { if (!deleting.value) CancelDeleteAction(confirmDelete)() },
            confirmButton = {
                TextButton(onClick = DeleteForeverAction(scope, deleting, context, navController, confirmDelete, status), enabled = !deleting.value) {
                    DeleteButtonLabel(deleting)
                }
            },
            dismissButton = { TextButton(onClick = CancelDeleteAction(confirmDelete), enabled = !deleting.value) { Text("Cancel") } },
            title = { Text("Delete your account?") },
            text = { Text("Your posts, your sightings, your profile and your account are deleted for good. This can't be undone.") },
        )
    }
}
