package com.zalrinia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.zalrinia.app.tips.Tips
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zalrinia.app.data.UserRepository
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.zalrinia.app.ui.screens.AdminScreen
import com.zalrinia.app.ui.screens.BlockedScreen
import com.zalrinia.app.ui.screens.ConsentScreen
import com.zalrinia.app.ui.screens.HomeScreen
import com.zalrinia.app.ui.screens.MyPostsScreen
import com.zalrinia.app.ui.screens.NewPostScreen
import com.zalrinia.app.ui.screens.PostDetailScreen
import com.zalrinia.app.ui.screens.ProfileSetupScreen
import com.zalrinia.app.ui.screens.SignInScreen
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // The post a tapped ping asked to open.
    private val pendingPostId = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
        )
        // Read on launch too, so a ping tapped while the app wasn't running still opens its post. A
        // recreated activity keeps the intent of a ping already opened, so it is read on a first
        // create only.
        if (savedInstanceState == null) pendingPostId.value = intent?.getStringExtra("postId")
        setContent {
            // Clearing the id once the post is open stops the same ping from opening it again.
            ZalriNiaApp(
                pendingPostId = pendingPostId,
                onConsumedDeepLink = { pendingPostId.value = null },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only at first launch.
        Tips.start(applicationContext)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of the activity's intent then see this ping, not the one that launched it.
        setIntent(intent)
        pendingPostId.value = intent.getStringExtra("postId")
    }
}

private val ZalriNiaColors = lightColorScheme(
    primary   = Color(0xFF1565C0),
    secondary = Color(0xFF00897B),
    error     = Color(0xFFC62828),
)

/**
 * Resolves the onboarding route for a signed-in user:
 *   no profile (or lookup failed) → profile_setup
 *   profile but no consent        → consent
 *   everything ready              → home
 */
suspend fun routeFor(uid: String, repo: UserRepository): String {
    // runCatching turns a failed lookup into null, so a repository error sends the user to
    // profile_setup instead of failing the launch effect.
    val profile = runCatching { repo.getProfile(uid) }.getOrNull()
    return when {
        profile == null             -> "profile_setup"
        // Any consent version of 1 or higher counts as consented.
        profile.consentVersion < 1  -> "consent"
        else                        -> "home"
    }
}

/**
 * Onboarding-first entry point.
 *
 * Start destination is determined by auth + onboarding progress:
 *   not signed in           → sign_in
 *   otherwise               → [routeFor]
 *
 * A non-null [pendingPostId] navigates to that post once the start
 * destination is home, then [onConsumedDeepLink] is called.
 */
@Composable
fun ZalriNiaApp(
    pendingPostId: State<String?>,
    onConsumedDeepLink: () -> Unit,
) {
    val navController = rememberNavController()
    val repo  = remember { UserRepository() }
    val scope = rememberCoroutineScope()

    // null = still resolving; show nothing until routing is decided
    val startRoute: MutableState<String?> = remember { mutableStateOf(null) }

    // Keyed on Unit, so the auth check runs once while this composable stays in the composition,
    // not on each recomposition.
    LaunchedEffect(Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid

        startRoute.value = when {
            uid == null -> "sign_in"
            else        -> routeFor(uid, repo)
        }
    }

    // Block rendering until we know where to go
    val resolved = startRoute.value ?: return

    // When a deep-link post ID is pending AND the start route is home (so the NavHost below exists),
    // navigate to that post and clear the pending state.
    LaunchedEffect(startRoute.value, pendingPostId.value) {
        // Re-runs whenever routing resolves or a new post ID arrives. Either can come first, and
        // the post waits until the start route is home.
        val pid = pendingPostId.value
        if (startRoute.value == "home" && pid != null) {
            navController.navigate("post/$pid")
            // Called only after navigating, so a post ID stays pending while routing is unresolved
            // or not home.
            onConsumedDeepLink()
        }
    }

    MaterialTheme(colorScheme = ZalriNiaColors) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .safeDrawingPadding()
        ) {
            NavHost(
                navController = navController,
                startDestination = resolved,
            ) {
                composable("sign_in") {
                    SignInScreen { uid ->
                        scope.launch {
                            // routeFor suspends, so it runs in the composition's scope. goFresh
                            // drops sign_in, so Back cannot return to it.
                            navController.goFresh(routeFor(uid, repo))
                        }
                    }
                }
                composable("profile_setup") { ProfileSetupScreen(navController) }
                composable("consent") { ConsentScreen(navController) }
                composable("home") { HomeScreen(navController) }
                composable(
                    "post/{postId}?report={report}",
                    arguments = listOf(navArgument("report") { type = NavType.BoolType; defaultValue = false }),
                ) { entry ->
                    val args = entry.arguments
                    PostDetailScreen(navController, args?.getString("postId").orEmpty(), args?.getBoolean("report") ?: false)
                }
                composable("new_post") { NewPostScreen(navController) }
                composable("my_posts") { MyPostsScreen(navController) }
                composable("blocked") { BlockedScreen(navController) }
                composable("admin") { AdminScreen(navController) }
            }
        }
    }
}

/** Navigates to [route], clearing the whole back stack. */
fun NavHostController.goFresh(route: String) {
    navigate(route) {
        // Popping up to ID 0 inclusively removes every back-stack entry.
        popUpTo(0) { inclusive = true }
    }
}
