package com.zalrinia.app

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zalrinia.app.auth.GoogleSignIn
import com.zalrinia.app.data.Blocks
import com.zalrinia.app.data.UserRepository
import com.zalrinia.app.ui.screens.CURRENT_CONSENT_VERSION
import com.zalrinia.app.util.Geo
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** What the tests set up around the app: the stand-ins' state, accounts, permissions and location. */
object World {
    val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** The stand-ins live as long as the test process, so each test starts from empty. */
    fun reset() {
        FirebaseAuth.getInstance().signOut()
        FirebaseFirestore.getInstance().clearPersistence()
        Blocks.clear()
        // Reinitialising with a SynchronousExecutor makes work the app enqueues run on the calling
        // thread, so a test sees its result without waiting.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** Signs in test+[letter] through the app's own test sign-in, with a profile and consent. */
    fun signIn(letter: String, name: String = "Tester ${letter.uppercase()}", profile: Boolean = true, consent: Boolean = true): String = runBlocking {
        // The uid comes from the app's own test sign-in. The profile and the consent are then
        // written for that uid, each only when its flag is true.
        val uid = GoogleSignIn.testSignIn(letter)
        if (profile) UserRepository().createProfile(uid, name, 1990, 1)
        if (consent) UserRepository().acceptConsent(uid, CURRENT_CONSENT_VERSION)
        uid
    }

    /** Signed in with a location and the notification permission, so home starts no permission request. */
    fun atHome(letter: String, name: String = "Tester ${letter.uppercase()}"): String {
        reset()
        val uid = signIn(letter, name)
        // This is the same point as the defaults of Fixtures.post, so a post made with defaults
        // lies right at the user.
        grantLocation(40.0, -74.0)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return uid
    }

    fun openPost(id: String) = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("postId", id))

    fun grantLocation(lat: Double, lng: Double) {
        // Both fine and coarse permissions are granted before the GPS provider is turned on and
        // given a fix stamped with the current time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }
}

/** Clicks a node, scrolling to it first inside a scrolling screen. */
fun ComposeTestRule.click(text: String) {
    val node = onNodeWithText(text)
    // performScrollTo throws when the node has no scrolling parent, and runCatching drops that, so
    // the helper also works on screens that don't scroll. A missing text still fails at
    // performClick.
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** Documents written the way the app writes them, for the screens and the worker to read. */
object Fixtures {
    private val db get() = FirebaseFirestore.getInstance()

    fun post(
        name: String,
        lat: Double = 40.0,
        lng: Double = -74.0,
        poster: String = "someone-else",
        posterName: String = "Sam",
        kind: String = "PET",
        activeSince: Date = Date(),
        extra: Map<String, Any?> = emptyMap(),
    ): String {
        // document() with no path makes a new auto-id reference. The set is not awaited, and only
        // the id is returned.
        val ref = db.collection("posts").document()
        ref.set(
            mapOf(
                "kind" to kind, "name" to name, "description" to "", "thumb" to "", "lat" to lat, "lng" to lng,
                "cell" to Geo.cellOf(lat, lng), "lastSeenAt" to Timestamp(Date()), "lastSeenPlace" to "",
                "contact" to "", "reportedToPolice" to false, "policeReportNo" to "", "posterUid" to poster,
                "posterName" to posterName, "status" to "ACTIVE", "hidden" to false, "sightingsCount" to 0,
                "reportCount" to 0, "createdAt" to Timestamp(Date()), "activeSince" to Timestamp(activeSince),
            ) + extra,
        )
        return ref.id
    }

    fun sighting(postId: String, number: Int, reporter: String, reporterName: String = "Riley") {
        val post = db.collection("posts").document(postId)
        // The sighting's document id is its number as text, so 2 gives "2", and the same number
        // twice overwrites one sighting.
        post.collection("sightings").document(number.toString()).set(
            mapOf(
                "reporterUid" to reporter, "reporterName" to reporterName, "lat" to 40.001, "lng" to -74.001,
                "note" to "by the park", "photo" to "", "seenAt" to Timestamp(Date()), "createdAt" to Timestamp(Date()),
            ),
        )
        // sightingsCount is set to number, not incremented: adding sightings 1 then 2 leaves a
        // count of 2, and adding only 3 gives 3.
        post.update("sightingsCount", number)
    }
}
