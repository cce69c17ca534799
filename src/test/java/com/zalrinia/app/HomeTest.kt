/*
 * Robolectric UI tests for the home screen and its menu. Each test starts from a user signed in by
 * World.atHome and launches MainActivity fresh. Fixtures seeds Firestore posts and sightings. The
 * tests then drive the Compose tree and check what is listed, what intents leave the app, and what
 * sign-out and account deletion leave behind. The last test checks the distance, cell and expiry
 * helpers behind the nearby list.
 */
package com.zalrinia.app

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zalrinia.app.auth.GoogleSignIn
import com.zalrinia.app.data.Blocks
import com.zalrinia.app.data.LostPost
import com.zalrinia.app.data.POST_ACTIVE_MS
import com.zalrinia.app.data.UserRepository
import com.zalrinia.app.util.Geo
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var me: String

    @Before
    fun setUp() {
        // Tests use this uid as poster or reporter wherever a post or sighting must belong to the
        // signed-in user.
        me = World.atHome("h")
    }

    private fun home() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Opens the overflow menu by its content description, then clicks the entry with the given
     * label, which must be shown once the menu is open.
     */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(item).performClick()
    }

    /**
     * Walks a slash path of alternating collection and document ids, so "posts/x/sightings/1"
     * reads sighting 1 under post x. The path needs an even number of segments, else parts[i + 1]
     * runs past the end. Blocks until the read completes.
     */
    private fun doc(path: String) = runBlocking {
        val parts = path.split("/")
        var ref = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1])
        for (i in 2 until parts.size step 2) ref = ref.collection(parts[i]).document(parts[i + 1])
        ref.get().await()
    }

    @Test
    fun nearbyListsOnlyNearActiveVisiblePostsOfPeopleNotBlocked() {
        // Only this post is at the default spot, inside the active window, visible, still missing
        // and posted by someone not blocked; each later fixture changes one of those.
        Fixtures.post("Near")
        Fixtures.post("Far away", lat = 41.0)
        // Active since one minute longer ago than the window allows, so it has expired.
        Fixtures.post("Expired", activeSince = Date(System.currentTimeMillis() - POST_ACTIVE_MS - 60_000))
        Fixtures.post("Hidden", extra = mapOf("hidden" to true))
        Fixtures.post("Found", extra = mapOf("status" to "FOUND"))
        Fixtures.post("By blocked", poster = "bad")
        // The block is stored before launch, so the first load of the list must already leave this
        // poster out.
        runBlocking { Blocks.block("bad", "Bad") }
        home()
        rule.onNodeWithText("Near").assertExists()
        listOf("Far away", "Expired", "Hidden", "Found", "By blocked").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test
    fun myPostsListsOwnPostsNewestFirstWithSightingCounts() {
        // A createdAt one second after the epoch makes this the oldest post; it also carries a
        // stored count of 2 sightings.
        Fixtures.post("Older", poster = me, extra = mapOf("createdAt" to com.google.firebase.Timestamp(Date(1_000)), "sightingsCount" to 2))
        Fixtures.post("Newer", poster = me)
        Fixtures.post("Not mine")
        home()
        menu("My posts")
        rule.onNodeWithText("2 sighting(s)").assertExists()
        rule.onNodeWithText("Not mine").assertDoesNotExist()
        val newer = rule.onNodeWithText("Newer").fetchSemanticsNode().boundsInRoot.top
        val older = rule.onNodeWithText("Older").fetchSemanticsNode().boundsInRoot.top
        // A smaller top in root coordinates is higher on screen, so the newer post must be listed
        // first.
        assertTrue(newer < older)
    }

    @Test
    fun adminEntryShowsOnlyWithTheClaimAndOpensTheSite() {
        // use closes this first scenario, so the launch after the claim is set is a new activity
        // that reads it.
        home().use {
            rule.onNodeWithContentDescription("Menu").performClick()
            rule.onNodeWithText("Admin").assertDoesNotExist()
        }
        FirebaseAuth.getInstance().setCustomUserClaims(me, mapOf("admin" to true))
        home()
        menu("Admin")
        rule.onNodeWithText("Open admin panel").performClick()
        // The admin entry starts its view intent from the application, so the intent is taken from
        // the application's shadow.
        val opened = shadowOf(World.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://moderation-tools.example", opened.dataString)
    }

    @Test
    fun signOutCancelsTheWorkerClearsBlocksAndReturnsToSignIn() {
        runBlocking { Blocks.block("bad", "Bad") }
        home()
        rule.onNodeWithText("No one reported missing", substring = true).assertExists()
        menu("Sign out")
        // The menu entry opens a confirmation; this click is its button, which has the same label.
        rule.onNodeWithText("Sign out").performClick()
        rule.onNodeWithText("Continue with Google").assertExists()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(Blocks.people.value.isEmpty())
        // The background check is unique work named "new-posts"; single() also fails if there is
        // not exactly one entry.
        val work = WorkManager.getInstance(World.app).getWorkInfosForUniqueWork("new-posts").get()
        assertEquals(WorkInfo.State.CANCELLED, work.single().state)
    }

    @Test
    fun deleteAccountRemovesEverythingAfterSigningInAgain() {
        // The Google account, so that the recent-login rule can be met by the account sheet.
        FirebaseAuth.getInstance().signOut()
        // A bare activity that hosts the Google sign-in sheet before MainActivity is launched.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val uid = runBlocking { GoogleSignIn.signIn(activity) }
        runBlocking { UserRepository().createProfile(uid, "Robin", 1990, 1); UserRepository().acceptConsent(uid, 1) }
        val mine = Fixtures.post("Mine", poster = uid)
        val theirs = Fixtures.post("Theirs")
        // Of the two sightings on someone else's post, only the one this account reported should
        // be deleted.
        Fixtures.sighting(theirs, 1, reporter = uid)
        Fixtures.sighting(theirs, 2, reporter = "someone")
        home()
        // Signed in longer ago than Firebase allows for deleting an account.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        menu("Delete account")
        rule.onNodeWithText("Delete forever").performClick()
        rule.onNodeWithText("Continue with Google").assertExists()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(doc("posts/$mine").exists())
        assertFalse(doc("posts/$theirs/sightings/1").exists())
        assertTrue(doc("posts/$theirs/sightings/2").exists())
        assertFalse(doc("users/$uid").exists())
        // The account is gone: signing in with Google again makes a new one.
        assertTrue(uid != runBlocking { GoogleSignIn.signIn(activity) })
    }

    @Test
    fun nearbyRestsOnDistanceCellsAndFourteenDays() {
        // One degree of longitude along the equator is about 111.19 km.
        assertEquals(111.19, Geo.distanceKm(0.0, 0.0, 0.0, 1.0), 0.01)
        // A post 9.9 km away is in one of the cells asked for, even far north, and whereIn's 30 holds.
        for (lat in listOf(0.0, 40.0, 80.0)) {
            // 179.99 lies next to the antimeridian, so a 10 km search must also take in cells on
            // the -179 side.
            val cells = Geo.cellsAround(lat, 179.99, 10.0)
            assertTrue(cells.size <= 30)
            // 0.089 degrees of latitude is about 9.9 km north.
            assertTrue(Geo.cellOf(lat + 0.089, 179.99) in cells)
            assertTrue(Geo.cellOf(lat, -179.95) in cells)
        }
        val now = System.currentTimeMillis()
        // A post active since exactly the window length ago is still live, and one millisecond
        // later it has expired. A post with no activeSince is not counted as expired.
        val post = LostPost(activeSince = Date(now - POST_ACTIVE_MS))
        assertFalse(post.isExpired(now))
        assertTrue(post.isExpired(now + 1))
        assertFalse(LostPost(activeSince = null).isExpired(now))
    }
}
