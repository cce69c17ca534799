/*
 * Robolectric UI tests for creating, viewing, reporting, sharing and managing posts, plus direct
 * checks of PostRepository. PlacesGeocoder replaces the platform geocoder: reverse lookups return
 * one fixed street, and forward lookups know only the listed places, so a typed address resolves
 * to fixed coordinates. Each test signs in a user through World.atHome, seeds Firestore through
 * Fixtures, opens MainActivity or a post, drives the Compose tree, then reads Firestore to confirm
 * what was written. Helpers wait for text that appears after background work, take started
 * activities in order, and relax the main-thread check during post creation; tearDown restores
 * that check.
 */
package com.zalrinia.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.zalrinia.app.data.PostKind
import com.zalrinia.app.data.PostRepository
import com.zalrinia.app.data.RateLimitedException
import com.zalrinia.app.util.Photos
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Date
import java.util.Locale

/** The test's own geocoder: one street for every point, and the places it was told about. */
@Implements(Geocoder::class)
class PlacesGeocoder {
    /**
     * Each reverse lookup returns the same street and town whatever the point and maxResults, so
     * any screen naming the current spot shows that one address.
     */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.US).apply { thoroughfare = "Elm Street"; locality = "Springfield" })

    /**
     * A known name gives one address carrying its stored coordinates, and any other name gives an
     * empty list.
     */
    @Implementation
    protected fun getFromLocationName(name: String, maxResults: Int): List<Address> =
        listOfNotNull(places[name]?.let { (lat, lng) -> Address(Locale.US).apply { latitude = lat; longitude = lng } })

    companion object {
        @JvmStatic
        @Implementation
        protected fun isPresent() = true

        // The only address tests type; it resolves 0.01 degrees north and west of 40.0, -74.0.
        val places = mapOf("12 Oak Road" to (40.01 to -74.01))
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PlacesGeocoder::class])
class PostsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var me: String

    @Before
    fun setUp() {
        // The name given here is what screens show for the poster and what new sightings store as
        // reporter.
        me = World.atHome("p", name = "Pat")
    }

    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Reads the post's document, blocking until the read completes.
     */
    private fun post(id: String): DocumentSnapshot = runBlocking { db.collection("posts").document(id).get().await() }
    /** Waits for work that the screens hand to background dispatchers. */
    private fun see(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits, with the default timeout, for the app to start an activity, then takes that intent
     * off the queue, so each call returns the next one in order.
     */
    private fun started(): Intent {
        rule.waitUntil { shadowOf(World.app).peekNextStartedActivity() != null }
        return shadowOf(World.app).nextStartedActivity
    }
    /**
     * A solid red 320 by 240 bitmap used as the test photo.
     */
    private fun photo() = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    /**
     * Fills the lost-pet form up to posting. It first checks that the post button starts disabled
     * with a list of what is needed, then supplies a photo, a name, a found address and the
     * ownership confirmation.
     */
    private fun fillNewPost(scenario: ActivityScenario<MainActivity>, name: String) {
        rule.click("Report someone missing")
        rule.click("Lost pet")
        rule.onNodeWithText("Post to people nearby").assertIsNotEnabled()
        rule.onNodeWithText("Needs:", substring = true).assertExists()
        val uri = Uri.parse("content://photos/picked")
        // The picked photo is the red bitmap as PNG, served for the content URI that the shadow
        // resolver now answers.
        val bytes = java.io.ByteArrayOutputStream().also { photo().compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(World.app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        rule.click("Tap to add a photo")
        scenario.onActivity {
            // Answers the activity-for-result request that the photo tap started, with RESULT_OK
            // and the URI, as a picker would.
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The photo is read on a background dispatcher.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Tap to add a photo").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Pet's name").performTextInput(name)
        // The address field can be below the fold, hence the scroll before typing.
        rule.onNodeWithText("Enter an address").performScrollTo().performTextInput("12 Oak Road")
        rule.click("Find")
        // Find resolves the typed address through PlacesGeocoder before this label appears.
        see("At: 12 Oak Road")
        rule.click("This is my pet (or I'm posting for the owner)")
    }

    /**
     * Under Compose's test dispatcher, savePost resumes after its photo encoding on the encoding
     * thread (the app's own dispatcher brings it back to the main thread), so the navigation that
     * follows is let past the main-thread check here.
     */
    private fun afterEncodingAnyThreadIsMain() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        // Disk and main-thread posting still go to the default executor; only the thread check
        // changes.
        private val real = DefaultTaskExecutor()
        override fun executeOnDiskIO(runnable: Runnable) = real.executeOnDiskIO(runnable)
        override fun postToMainThread(runnable: Runnable) = real.postToMainThread(runnable)
        override fun isMainThread() = true
    })

    @After
    fun tearDown() = ArchTaskExecutor.getInstance().setDelegate(null)

    @Test
    fun reportingSomeoneMissingWritesThePostAndOpensIt() {
        afterEncodingAnyThreadIsMain()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        fillNewPost(scenario, "Rex")
        rule.click("Post to people nearby")
        see("Posted by Pat", substring = true)
        rule.onNodeWithText("Rex").assertExists()
        rule.onNodeWithText("12 Oak Road").assertExists()
        val saved = runBlocking { PostRepository().mine() }.single()
        // 40.01 is the latitude PlacesGeocoder gives the typed address, so the post sits at the
        // found spot, not at the device location.
        assertEquals(40.01, saved.lat, 1e-9)
        // The thumbnail is stored on the post, while the full photo is read by id through photo().
        assertTrue(saved.thumb.isNotBlank())
        assertTrue(runBlocking { PostRepository().photo(saved.id) }!!.isNotBlank())
        // Creating the post set the user's counter to 1.
        assertEquals(1L, runBlocking { db.collection("users").document(me).get().await() }.getLong("postCount"))
    }

    private fun noFixYet() {
        val manager = World.app.getSystemService(LocationManager::class.java)!!
        // Clears the last known location of every provider, so screens start with no device
        // location.
        manager.allProviders.forEach { shadowOf(manager).setLastKnownLocation(it, null) }
    }

    /** The device's fix arrives after the user chose a spot, and leaves it [shown]. */
    private fun lateFixLeaves(shown: String, deviceSpot: String) {
        World.grantLocation(40.0, -74.0)
        val replaced = runCatching {
            // waitUntil throws on timeout, so success here would mean the device spot's label
            // appeared; after two seconds of waiting the test requires that it did not.
            rule.waitUntil(2_000) { rule.onAllNodesWithText(deviceSpot, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }.isSuccess
        assertFalse(replaced)
        rule.onNodeWithText(shown).assertExists()
    }

    @Test
    fun aSpotFoundWithFindStaysWhenTheDeviceFixComesLater() {
        noFixYet()
        ActivityScenario.launch(MainActivity::class.java)
        rule.click("Report someone missing")
        rule.click("Lost pet")
        rule.onNodeWithText("Enter an address").performScrollTo().performTextInput("12 Oak Road")
        rule.click("Find")
        see("At: 12 Oak Road")
        lateFixLeaves("At: 12 Oak Road", "Your current location")
    }

    @Test
    fun aFourthPostInADayIsRefusedAndNothingIsWritten() {
        // Three posts in a window starting now leave no room for a fourth.
        runBlocking { db.collection("users").document(me).update(mapOf("postCount" to 3, "postWindowStart" to com.google.firebase.Timestamp.now())).await() }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        fillNewPost(scenario, "Rex")
        rule.click("Post to people nearby")
        see("You've made 3 posts in the last 24 hours", substring = true)
        // The refusal comes before any write, so the user has no posts.
        assertTrue(runBlocking { PostRepository().mine() }.isEmpty())
    }

    @Test
    fun viewingShowsDetailsDistanceAndOnlyOwnSightingsToOthers() {
        // 0.02 degrees of latitude is about 2.2 km, the distance shown to a device at the default
        // point.
        val id = Fixtures.post("Milo", lat = 40.02, extra = mapOf("thumb" to Photos.toBase64(photo(), 240, 40_000), "description" to "Grey tabby"))
        Fixtures.sighting(id, 1, reporter = me, reporterName = "Pat")
        Fixtures.sighting(id, 2, reporter = "other", reporterName = "Quinn")
        World.openPost(id)
        rule.onNodeWithText("Grey tabby").assertExists()
        rule.onNodeWithText("2.2 km from you").assertExists()
        // A viewer who is not the poster sees only the sightings they reported, under this
        // heading.
        rule.onNodeWithText("Your sightings").assertExists()
        rule.onNodeWithText("by Pat", substring = true).assertExists()
        rule.onNodeWithText("by Quinn", substring = true).assertDoesNotExist()
    }

    @Test
    fun aSightingIsSentWithTheTypedSpotAndCanBeSentAgainAfterAFailure() {
        val id = Fixtures.post("Milo")
        World.openPost(id)
        rule.click("I've seen this person")
        // The default sighting spot is the device location, named by PlacesGeocoder's one reverse
        // address.
        see("Where you are now (Elm Street, Springfield)")
        rule.onNodeWithText("Or type an address").performTextInput("12 Oak Road")
        rule.click("Use")
        // With the profile deleted the send fails, and the form stays for a second try.
        runBlocking { db.collection("users").document(me).delete().await() }
        rule.click("Send to Sam")
        see("Couldn't send: No profile")
        // A profile holding only a display name is enough for the retry.
        runBlocking { db.collection("users").document(me).set(mapOf("displayName" to "Pat")).await() }
        rule.click("Send to Sam")
        see("Thank you. Sam has been sent your sighting.", substring = true)
        val sighting = runBlocking { db.collection("posts").document(id).collection("sightings").document("1").get().await() }
        assertEquals("Pat", sighting.getString("reporterName"))
        // 40.01 shows the typed address was used over the device location, and a count of 1 shows
        // the failed try counted nothing.
        assertEquals(40.01, sighting.get("lat"))
        assertEquals(1L, post(id).getLong("sightingsCount"))
    }

    @Test
    fun aSightingSpotTypedInStaysWhenTheDeviceFixComesLater() {
        noFixYet()
        World.openPost(Fixtures.post("Milo"))
        rule.click("I've seen this person")
        rule.onNodeWithText("Or type an address").performTextInput("12 Oak Road")
        rule.click("Use")
        see("At: 12 Oak Road")
        lateFixLeaves("At: 12 Oak Road", "Where you are now")
    }

    @Test
    fun reportingFromACardWritesOnceAndCancellingLeaves() {
        val id = Fixtures.post("Milo")
        ActivityScenario.launch(MainActivity::class.java)
        // Backing out of this first report must write nothing, which the reportCount of 1 below
        // confirms.
        rule.click("Report")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Missing near you").assertExists()
        rule.click("Report")
        rule.click("Fake, spam, or a joke")
        rule.click("Send report")
        rule.onNodeWithText("Thanks, an admin will look at this post.").assertExists()
        assertEquals(1L, post(id).getLong("reportCount"))
        // The report is stored under the reporter's uid, so one user has one report per post.
        val report = runBlocking { db.collection("posts").document(id).collection("reports").document(me).get().await() }
        assertEquals("Fake, spam, or a joke", report.getString("reason"))
        // A second attempt meets the stored report instead of a new form.
        rule.click("Report this post")
        rule.onNodeWithText("You already reported this post. Thank you.").assertExists()
    }

    @Test
    fun markingFoundClearsPhotoAndSightingsAndDeletingGoesBack() {
        val found = Fixtures.post("Milo", poster = me, extra = mapOf("thumb" to Photos.toBase64(photo(), 240, 40_000)))
        Fixtures.sighting(found, 1, reporter = "other")
        // use closes this scenario before the second post opens in its own.
        World.openPost(found).use {
            rule.click("Mark as found")
            rule.click("Mark found")
            rule.onNodeWithText("Recovered").assertExists()
            rule.onNodeWithText("Marked found. So glad!").assertExists()
            assertEquals("FOUND", post(found).getString("status"))
            // Marking the post found also deleted every sighting under it.
            assertTrue(runBlocking { db.collection("posts").document(found).collection("sightings").get().await() }.isEmpty)
        }
        val gone = Fixtures.post("Luna", poster = me)
        World.openPost(gone)
        rule.click("Delete this post")
        rule.click("Delete")
        rule.onNodeWithText("Missing near you").assertExists()
        assertFalse(post(gone).exists())
    }

    @Test
    fun keepingItUpRenewsActiveSince() {
        // Active since nine and a half days ago, 4.5 of the 14 days remain and 4 is shown, so part
        // days are dropped. After renewal just under 14 remain and 13 is shown.
        val id = Fixtures.post("Milo", poster = me, activeSince = Date(System.currentTimeMillis() - 9 * 86_400_000L - 43_200_000L))
        World.openPost(id)
        rule.onNodeWithText("Stays up 4 more days.").assertExists()
        rule.click("Keep it up longer")
        rule.onNodeWithText("Kept up for 14 more days.").assertExists()
        rule.onNodeWithText("Stays up 13 more days.").assertExists()
    }

    @Test
    fun shareSendsTextAndPhotoAndMapsOpenTheSpot() {
        val id = Fixtures.post("Milo", extra = mapOf("thumb" to Photos.toBase64(photo(), 240, 40_000)))
        Fixtures.sighting(id, 1, reporter = me)
        World.openPost(id)
        rule.click("Share")
        val chooser = started()
        // Share opens a chooser; the send intent it wraps holds the text and the JPEG photo's
        // content URI.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("LOST PET: Milo"))
        assertEquals("image/jpeg", send.type)
        // The photo's URI is under the app's own authority and its file is named after the post
        // id.
        assertEquals("content://com.zalrinia.app.files/shared/missing-$id.jpg", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        rule.click("Open map")
        // The map link uses the post's default point both as the position and in the labelled
        // query.
        assertTrue(started().dataString!!.startsWith("geo:40.0,-74.0?q=40.0,-74.0(Milo)"))
        rule.click("Navigate")
        // Navigate targets the sighting, whose label is percent-encoded in the geo URI.
        assertTrue(started().dataString!!.endsWith("(Seen%20here)"))
    }

    @Test
    fun repositoryKeepsTheWindowNumbersSightingsAndShowsThemToPosterAndReporter() = runBlocking {
        val repo = PostRepository()
        val users = db.collection("users").document(me)
        // A window that began 25 hours ago has lapsed, so the stored count of 3 does not block,
        // and the next post starts a new count at 1.
        users.update(mapOf("postCount" to 3, "postWindowStart" to com.google.firebase.Timestamp(Date(System.currentTimeMillis() - 25 * 3_600_000L)))).await()
        val id = repo.createPost(PostKind.PET, "Rex", "", 40.0, -74.0, Date(), "", "", false, "", "", "")
        assertEquals(1L, users.get().await().getLong("postCount"))
        repeat(2) { repo.createPost(PostKind.PET, "Rex", "", 40.0, -74.0, Date(), "", "", false, "", "", "") }
        // With the new window at 3 posts, one more create throws RateLimitedException.
        assertTrue(runCatching { repo.createPost(PostKind.PET, "Rex", "", 40.0, -74.0, Date(), "", "", false, "", "", "") }.exceptionOrNull() is RateLimitedException)

        repo.addSighting(id, 40.0, -74.0, "one", "", Date(), "Pat")
        repo.addSighting(id, 40.0, -74.0, "two", "", Date(), "Pat")
        // Sighting ids are numbered from 1 within each post, and the poster sees all of them.
        assertEquals(listOf("1", "2"), repo.sightings(repo.get(id)!!).map { it.id }.sorted())
        World.signIn("q")
        // A user who is neither poster nor reporter sees no sightings.
        assertTrue(repo.sightings(repo.get(id)!!).isEmpty())
        repo.addSighting(id, 40.0, -74.0, "three", "", Date(), "Quinn")
        // After adding one, that user sees only their own, numbered 3 after the first two.
        assertEquals(listOf("3"), repo.sightings(repo.get(id)!!).map { it.id })
    }
}
