package com.zalrinia.app

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.google.firebase.firestore.FirebaseFirestore
import com.zalrinia.app.data.BlockList
import com.zalrinia.app.data.BlockedPerson
import com.zalrinia.app.data.Blocks
import com.zalrinia.app.data.LostPost
import com.zalrinia.app.data.NearbyPost
import com.zalrinia.app.data.Sighting
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlockTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var me: String

    @Before
    fun setUp() {
        me = World.atHome("b")
    }

    private fun confirm() = rule.onNode(hasText("Block") and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun blockingAndUnblockingFromCardPostSightingAndTheBlockedList() {
        val sams = Fixtures.post("Biscuit", poster = "sam", posterName = "Sam")
        val mine = Fixtures.post("Rex", poster = me)
        Fixtures.sighting(mine, 1, reporter = "quinn", reporterName = "Quinn")
        Fixtures.post("Pepper", poster = "kim", posterName = "Kim")

        // A sighting's reporter, from my own post: their sighting goes, the screen stays.
        World.openPost(mine).use {
            rule.click("Block Quinn")
            confirm()
            rule.onNodeWithText("Blocked Quinn. Their sightings are hidden from you.").assertExists()
            rule.onNodeWithText("by Quinn", substring = true).assertDoesNotExist()
        }
        // A poster, from the post: back home, where their post is gone.
        World.openPost(sams).use {
            rule.click("Block Sam")
            confirm()
            rule.onNodeWithText("Missing near you").assertExists()
            rule.onNodeWithText("Biscuit").assertDoesNotExist()
        }
        // A poster, from a home card.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Pepper").assertExists()
            rule.click("Block")
            rule.onNodeWithText("Block Kim?").assertExists()
            confirm()
            rule.onNodeWithText("Pepper").assertDoesNotExist()
            rule.onNodeWithContentDescription("Menu").performClick()
            rule.click("Blocked people")
            // Newest first.
            val kim = rule.onNodeWithText("Kim").fetchSemanticsNode().boundsInRoot.top
            assertTrue(kim < rule.onNodeWithText("Quinn").fetchSemanticsNode().boundsInRoot.top)
            assertTrue(rule.onNodeWithText("Sam").fetchSemanticsNode().boundsInRoot.top < rule.onNodeWithText("Quinn").fetchSemanticsNode().boundsInRoot.top)
        }
        // A fresh read gives the same list.
        assertEquals(listOf("quinn", "sam", "kim"), runBlocking { Blocks.refresh() }.map { it.uid })
        // A blocked poster's post shows the notice, and Unblock brings it back.
        World.openPost(sams).use {
            rule.onNodeWithText("You blocked Sam", substring = true).assertExists()
            rule.click("Unblock Sam")
            rule.onNodeWithText("I've seen this person").assertExists()
        }
        assertEquals(listOf("quinn", "kim"), runBlocking { Blocks.refresh() }.map { it.uid })
    }

    @Test
    fun theDialogSaysWhyAtTheLimitAndAnotherUsersListNeverShows() {
        val full = (1..BlockList.MAX).map { mapOf("uid" to "u$it", "name" to "") }
        runBlocking { FirebaseFirestore.getInstance().collection("users").document(me).update("blocked", full).await() }
        Fixtures.post("Pepper", poster = "kim", posterName = "Kim")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.click("Block")
            confirm()
            rule.onNodeWithText("You've blocked 500 people", substring = true).assertExists()
        }
        assertEquals(BlockList.MAX, Blocks.people.value.size)
        World.signIn("c")
        runBlocking { Blocks.ensureLoaded() }
        assertTrue(Blocks.people.value.isEmpty())
    }

    @Test
    fun blockListRules() {
        // parse keeps maps with a uid; a missing name is "".
        assertEquals(
            listOf(BlockedPerson("a", ""), BlockedPerson("b", "Bo")),
            BlockList.parse(listOf(mapOf("uid" to "a"), "x", mapOf("uid" to ""), mapOf("name" to "n"), mapOf("uid" to "b", "name" to "Bo"))),
        )
        assertTrue(BlockList.parse(null).isEmpty())
        // keptName trims, cuts at 60 and never splits a surrogate pair.
        assertEquals("Ann", BlockList.keptName("  Ann "))
        assertEquals(59, BlockList.keptName("a".repeat(59) + "\uD83D\uDE00" + "b").length)
        assertEquals(60, BlockList.keptName("c".repeat(80)).length)
        // whyNot: an invalid uid first, then yourself, then a duplicate before the limit.
        val full = (1..BlockList.MAX).map { BlockedPerson("u$it", "") }
        assertEquals("This person can't be blocked.", BlockList.whyNot("me", "", full))
        assertEquals("You can't block yourself.", BlockList.whyNot("me", "me", full))
        assertEquals("You already blocked them.", BlockList.whyNot("me", "u1", full))
        assertTrue(BlockList.whyNot("me", "new", full)!!.startsWith("You've blocked 500"))
        assertEquals(null, BlockList.whyNot("me", "new", full.drop(1)))
        // The filters and hidesPost, which never hides your own post.
        val theirs = LostPost(id = "1", posterUid = "x")
        assertEquals(emptyList<NearbyPost>(), BlockList.posts(listOf(NearbyPost(theirs, 1.0)), setOf("x")))
        assertEquals(listOf("y"), BlockList.sightings(listOf(Sighting(reporterUid = "x"), Sighting(reporterUid = "y")), setOf("x")).map { it.reporterUid })
        assertTrue(BlockList.hidesPost(theirs, "me", setOf("x")))
        assertFalse(BlockList.hidesPost(theirs, "x", setOf("x")))
    }
}
