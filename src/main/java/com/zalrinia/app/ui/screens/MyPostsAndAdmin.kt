/*
 * Two screens. The first loads the posts returned by the repository's mine call once, then shows
 * an error, a spinner, an empty note or a list. The second only describes an external web page and
 * opens it in a browser. Both pop the navigation stack from the title's back action.
 */
package com.zalrinia.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zalrinia.app.data.LostPost
import com.zalrinia.app.data.PostRepository

@Composable
fun MyPostsScreen(navController: NavHostController) {
    // remember keeps one repository across recompositions instead of building a new one on each
    // pass.
    val repo = remember { PostRepository() }
    val posts = remember { mutableStateOf<List<LostPost>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // With the Unit key, the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Any failure, even a Throwable, becomes the error text, and posts stays null.
        try { posts.value = repo.mine() } catch (e: Throwable) { error.value = "Couldn't load: ${e.message}" }
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        ScreenTitle("My posts") { navController.popBackStack() }
        val list = posts.value
        // The error case is checked first, so a failed load shows its message instead of a spinner
        // that never ends. A null list means the load is still running.
        when {
            error.value != null -> Text(error.value!!, color = danger)
            list == null -> CircularProgressIndicator()
            list.isEmpty() -> Text("You haven't posted anyone yet.", color = Color.Gray)
            else -> LazyColumn { items(list, key = { it.id }) { p ->
                PostCard(p, null, onView = { navController.navigate("post/${p.id}") })
                // The count shows only for posts not yet found that have at least one sighting.
                // For example, isFound false with a count of 3 gives "3 sighting(s)".
                if (!p.isFound && p.sightingsCount > 0) {
                    Text("${p.sightingsCount} sighting(s)", Modifier.padding(start = 12.dp), color = Color(0xFF2E7D32))
                }
            } }
        }
    }
}

@Composable
fun AdminScreen(navController: NavHostController) {
    // The context is read during composition so the click handler can start an activity with it.
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        ScreenTitle("Admin") { navController.popBackStack() }
        Text("Admin tools have moved to a secure web page:")
        Spacer(Modifier.height(4.dp))
        Text("moderation-tools.example", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        Text(
            "Sign in there with Google, the code from your authenticator app and your fingerprint or " +
                "screen lock. Reported posts are reviewed, hidden or deleted there.",
            color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(16.dp))
        Button(onClick = {
            runCatching {
                // runCatching swallows the exception thrown when no app handles the view intent,
                // so the tap does nothing instead of crashing.
                ctx.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://moderation-tools.example")))
            }
        }) { Text("Open admin panel") }
    }
}
