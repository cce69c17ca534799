package com.zalrinia.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.zalrinia.app.tips.Tips

class MainActivity : ComponentActivity() {

    // The post a tapped ping asked to open.
    private val pendingPostId = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        // Read on launch too, so a ping tapped while the app wasn't running still opens its post.
        pendingPostId.value = intent?.getStringExtra("postId")
        setContent {
            // Clearing the id once the post is open stops the same ping from opening it again.
            ZalriNiaApp(
                pendingPostId = pendingPostId,
                onPostOpened = { pendingPostId.value = null },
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
