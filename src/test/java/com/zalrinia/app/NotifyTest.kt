/*
 * Robolectric tests of the notifications that NewPostsWorker posts. Each test resets World, grants
 * the notification permission and a device location, and signs in. It seeds posts and sightings
 * through Fixtures, runs one pass of the worker with run(), and reads the result with posted(),
 * which also clears it so that later runs show only new notifications. schedule sets the point
 * after which posts count as new, markSeen and sightingsKnown record what the user already saw,
 * and Blocks stores whose content to leave out. The last test checks the counting helpers in
 * BlockList directly.
 */
package com.zalrinia.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.Timestamp
import com.zalrinia.app.auth.GoogleSignIn
import com.zalrinia.app.data.BlockList
import com.zalrinia.app.data.Blocks
import com.zalrinia.app.data.Sighting
import com.zalrinia.app.work.NewPostsWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    /**
     * Looked up from the shared application on each access.
     */
    private val manager get() = World.app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun setUp() {
        World.reset()
        shadowOf(World.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The device sits at the point default posts use, so they count as nearby, while lat 41.0,
        // about 111 km north, is far.
        World.grantLocation(40.0, -74.0)
    }

    /**
     * Builds the worker outside WorkManager and runs one pass inline, failing the test unless the
     * pass returns success.
     */
    private fun run() = assertEquals(
        ListenableWorker.Result.success(),
        runBlocking { TestListenableWorkerBuilder<NewPostsWorker>(World.app).build().doWork() },
    )

    /** What the runs so far posted; clears them, so the next call sees only what came after. */
    private fun posted(): List<Notification> = shadowOf(manager).allNotifications.also { manager.cancelAll() }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /** The worker only takes posts created after the time it last ran or was scheduled. */
    private fun later() = mapOf("createdAt" to Timestamp(Date(System.currentTimeMillis() + 1000)))

    @Test
    fun aNewNearbyPostNotifiesOnceButNotOwnSeenOldOrFarPosts() {
        val me = World.signIn("a")
        // Created before schedule, so it predates the worker's start point and must not notify.
        Fixtures.post("Old")
        NewPostsWorker.schedule(World.app)
        Fixtures.post("Biscuit", extra = later())
        Fixtures.post("Mine", poster = me, extra = later())
        Fixtures.post("Far", lat = 41.0, extra = later())
        // Marked seen as soon as it is created, so it is skipped though it is new and nearby.
        NewPostsWorker.markSeen(World.app, Fixtures.post("Opened", extra = later()))
        run()
        val n = posted().single()
        assertEquals("new_posts", n.channelId)
        assertEquals("Pet missing near you: Biscuit", n.title())
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains("from you"))
        // A second pass over the same posts must post nothing, because each post notifies once.
        run()
        assertEquals(emptyList<Notification>(), posted())
    }

    @Test
    fun aBlockedPostersPostDoesNotNotify() {
        World.signIn("b")
        runBlocking { Blocks.block("troll", "Troll") }
        // The worker reads the stored list, not one a screen left in memory.
        Blocks.clear()
        NewPostsWorker.schedule(World.app)
        Fixtures.post("Bait", poster = "troll", extra = later())
        run()
        assertEquals(emptyList<Notification>(), posted())
    }

    @Test
    fun newSightingsOnMyPostNotifyWithTheirCountLeavingOutBlockedReporters() {
        val me = World.signIn("c")
        runBlocking { Blocks.block("troll", "Troll") }
        val id = Fixtures.post("Rex", poster = me)
        Fixtures.sighting(id, 1, "r1")
        // This reporter is blocked, so of three sightings only two are counted in the title.
        Fixtures.sighting(id, 2, "troll")
        Fixtures.sighting(id, 3, "r2")
        run()
        val n = posted().single()
        assertEquals("sightings", n.channelId)
        assertEquals("2 new sightings of Rex", n.title())
        run()
        assertEquals(emptyList<Notification>(), posted())
        // Opening the post records what the poster has seen.
        Fixtures.sighting(id, 4, "r3")
        NewPostsWorker.sightingsKnown(World.app, id, 4)
        run()
        assertEquals(emptyList<Notification>(), posted())
        // A new sighting whose only reporter is blocked posts nothing.
        Fixtures.sighting(id, 5, "troll")
        run()
        assertEquals(emptyList<Notification>(), posted())
        Fixtures.sighting(id, 6, "r4")
        run()
        // A count of one takes the singular title.
        assertEquals("New sighting of Rex", posted().single().title())
    }

    @Test
    fun withoutThePermissionNothingIsPosted() {
        val me = World.signIn("d")
        // Denied after signing in, so the worker still finds a nearby post and a sighting but must
        // post neither.
        shadowOf(World.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NewPostsWorker.schedule(World.app)
        Fixtures.post("Biscuit", extra = later())
        Fixtures.sighting(Fixtures.post("Rex", poster = me), 1, "r1")
        run()
        assertEquals(emptyList<Notification>(), posted())
    }

    @Test
    fun tappingANotificationOpensMainActivityOnItsPost() {
        val me = World.signIn("e")
        NewPostsWorker.schedule(World.app)
        val near = Fixtures.post("Biscuit", extra = later())
        val mine = Fixtures.post("Rex", poster = me)
        Fixtures.sighting(mine, 1, "r1")
        run()
        // Keys each notification's tap intent by its channel; savedIntent is the intent held in
        // its PendingIntent.
        val opened = posted().associate { it.channelId to shadowOf(it.contentIntent).savedIntent }
        assertEquals(mapOf("new_posts" to near, "sightings" to mine), opened.mapValues { it.value.getStringExtra("postId") })
        opened.values.forEach { assertEquals(MainActivity::class.java.name, it.component!!.className) }
    }

    @Test
    fun signingOutCancelsTheCheck() = runBlocking {
        World.signIn("f")
        NewPostsWorker.schedule(World.app)
        // Reads the single entry of the unique work again on each call.
        val work = { WorkManager.getInstance(World.app).getWorkInfosForUniqueWork("new-posts").get().single().state }
        assertEquals(WorkInfo.State.ENQUEUED, work())
        GoogleSignIn.signOut(World.app)
        assertEquals(WorkInfo.State.CANCELLED, work())
    }

    @Test
    fun sightingIdsAndCountsKeepToTheirBounds() {
        // The arguments are the known count and the current count; a current count that is equal
        // or lower gives no ids.
        assertEquals(emptyList<String>(), BlockList.newSightingIds(5, 5))
        assertEquals(emptyList<String>(), BlockList.newSightingIds(5, 3))
        assertEquals(listOf("6"), BlockList.newSightingIds(5, 6))
        // Only the 30 newest ids are requested, so ids 6 to 20 are left out.
        assertEquals((21..50).map { "$it" }, BlockList.newSightingIds(5, 50))
        assertEquals((46..50).map { "$it" }, BlockList.newSightingIds(45, 50))
        val fetched = listOf(Sighting(reporterUid = "r1"), Sighting(reporterUid = "troll"))
        // 45 new, 30 fetched: the 15 not fetched count, plus the fetched ones not blocked.
        assertEquals(16, BlockList.sightingsToAnnounce(45, 30, fetched, setOf("troll")))
        // Fewer new than fetched floors the unfetched part at zero.
        assertEquals(1, BlockList.sightingsToAnnounce(1, 2, fetched, setOf("troll")))
        // With no one blocked, both fetched sightings count and none lie outside the fetch: 0 + 2.
        assertEquals(2, BlockList.sightingsToAnnounce(2, 2, fetched, emptySet()))
    }
}
