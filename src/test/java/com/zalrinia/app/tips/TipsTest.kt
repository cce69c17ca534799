/*
 * Tests the tip jar. The first test runs the whole app without Google Play and checks the dialog
 * and the card. The others drive TipJarModel with the fake Play under runTest's virtual clock, so
 * delays and timeouts cost no real time and currentTime can be checked. The last test checks
 * TipJar's pure rules.
 */
package com.zalrinia.app.tips

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.zalrinia.app.MainActivity
import com.zalrinia.app.World
import com.zalrinia.app.tips.TipPurchase.State.OTHER
import com.zalrinia.app.tips.TipPurchase.State.PENDING
import com.zalrinia.app.tips.TipPurchase.State.PURCHASED
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class TipsTest {
    /**
     * The rule is empty because each test that needs the app launches MainActivity itself through
     * ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /** Play as a test wants it: the prices, the owned purchases and the sheet's answer it is given. */
    private class Play(
        val prices: Map<String, String>? = null,
        var owned: List<TipPurchase>? = emptyList(),
        var answer: TipAnswer = TipAnswer.OK,
        val consumeMs: Long = 0,
    ) : TipPlay {
        val launched = mutableListOf<String>()
        // Tokens are added before the delay, so a consume still in flight already counts. A repeat
        // in this list means a purchase was consumed twice.
        val consumed = mutableListOf<String>()
        override suspend fun prices(ids: List<String>) = prices
        override suspend fun purchases() = owned
        override fun launch(host: Any?, productId: String) = answer.also { launched += productId }
        override suspend fun consume(token: String): Boolean {
            consumed += token
            // Runs on runTest's virtual clock, holding the consume open without real waiting.
            delay(consumeMs)
            return true
        }
    }

    private fun tip(token: String, state: TipPurchase.State = PURCHASED, quantity: Int = 1, ids: List<String> = listOf("tip_3")) =
        TipPurchase(token, ids, state, quantity)

    @Test
    fun leaveATipOpensTheDialogWhichSaysTipsAreUnavailableWithoutGooglePlay() {
        World.reset()
        World.signIn("t")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(TipJar.CARD_BUTTON))
            rule.onNodeWithText(TipJar.CARD_BUTTON).performClick()
            rule.waitUntil(15_000) { rule.onAllNodesWithText(TipJar.UNAVAILABLE).fetchSemanticsNodes().isNotEmpty() }
            // A late answer from Play while the dialog is open: both the dialog and the card say it.
            val line = TipJar.messageFor(TipAnswer.NETWORK)!!
            // Calls the app-wide model the screen shows, as Play's update callback would.
            runBlocking { Tips.model(World.app).onUpdate(TipAnswer.NETWORK, emptyList()) }
            rule.onAllNodesWithText(line).assertCountEquals(2)

            rule.onNodeWithText("Close").performClick()
            rule.onNodeWithText(TipJar.UNAVAILABLE).assertDoesNotExist()
            // After Close, the line is gone from the card as well, so closing clears the message.
            rule.onAllNodesWithText(line).assertCountEquals(0)
            rule.onNodeWithText(TipJar.CARD_BUTTON).assertExists()
        }
    }

    @Test
    fun theShelfShowsOnlyTipsWithAPrice() = runTest {
        // tip_3 has a blank price and pro is not a tip, so both are left off; the other two keep
        // the map's order.
        val model = TipJarModel(Play(prices = mapOf("tip_1" to "$1", "tip_3" to " ", "tip_10" to "$10", "pro" to "$5")))
        model.open()
        assertEquals(TipShelf.State.READY, model.shelf.value.state)
        assertEquals(listOf("tip_1" to "$1", "tip_10" to "$10"), model.shelf.value.options.map { it.productId to it.price })
    }

    @Test
    fun aBoughtTipIsConsumedOnceAndThankedWithItsCount() = runTest {
        val bought = tip("a", quantity = 3)
        val play = Play(owned = listOf(bought), consumeMs = 100)
        val model = TipJarModel(play)
        // The sweep is still consuming when the sheet answers with the same purchase, twice over.
        launch { model.sweep() }
        // Runs the sweep until it parks in the 100 ms consume of "a", leaving that token in
        // flight.
        runCurrent()
        model.onUpdate(TipAnswer.OK, listOf(bought, bought))
        // Lets the consume finish. The repeat update and sweep after it still find "a" owned, yet
        // consumed stays ["a"], and the thank-you uses the purchase's quantity of 3.
        advanceUntilIdle()
        model.onUpdate(TipAnswer.OK, listOf(bought))
        model.sweep()
        assertEquals(listOf("a"), play.consumed)
        assertEquals(TipJar.thankYou(3), model.shelf.value.message)
    }

    @Test
    fun pendingTipsGetThePendingLineAndAreNotConsumed() = runTest {
        val play = Play()
        val model = TipJarModel(play)
        // One pending tip gives PENDING and two give PENDING_MANY; pending purchases are never
        // passed to consume.
        model.onUpdate(TipAnswer.OK, listOf(tip("p", PENDING)))
        assertEquals(TipJar.PENDING, model.shelf.value.message)
        model.onUpdate(TipAnswer.OK, listOf(tip("p", PENDING), tip("q", PENDING, ids = listOf("tip_1"))))
        assertEquals(TipJar.PENDING_MANY, model.shelf.value.message)
        assertTrue(play.consumed.isEmpty())
    }

    @Test
    fun alreadyOwnedSweepsAndConsumes() = runTest {
        val play = Play(owned = listOf(tip("old")), answer = TipAnswer.ALREADY_OWNED)
        val model = TipJarModel(play)
        // Play answers ALREADY_OWNED, so buy sweeps the owned purchases and consumes "old" as well
        // as setting the message.
        model.buy(null, "tip_1")
        assertEquals(listOf("old"), play.consumed)
        assertEquals(TipJar.messageFor(TipAnswer.ALREADY_OWNED), model.shelf.value.message)
        // The same answer arriving from the sheet sweeps as well.
        play.owned = listOf(tip("old"), tip("older"))
        model.onUpdate(TipAnswer.ALREADY_OWNED, emptyList())
        // "old" shows up once, so the second sweep skips the token already consumed and takes only
        // "older".
        assertEquals(listOf("old", "older"), play.consumed)
    }

    @Test
    fun aSecondTapWhileASheetIsOpenDoesNothing() = runTest {
        val play = Play()
        val model = TipJarModel(play)
        model.buy(null, "tip_1")
        // The first sheet has not answered yet, so this tap launches nothing.
        model.buy(null, "tip_5")
        assertEquals(listOf("tip_1"), play.launched)
        // Once the sheet has answered, a tap opens one again.
        model.onUpdate(TipAnswer.CANCELED, emptyList())
        model.buy(null, "tip_5")
        assertEquals(listOf("tip_1", "tip_5"), play.launched)
        // CANCELED has no message, so the shelf stays without one.
        assertNull(model.shelf.value.message)
    }

    @Test
    fun aStoreCallThatNeverAnswersIsGivenUpAfterItsTimeout() = runTest {
        val tries = mutableListOf<String>()
        val silent = object : TipPlay {
            override suspend fun prices(ids: List<String>): Map<String, String>? = awaitCancellation()
            override suspend fun purchases() = listOf(tip("a"))
            override fun launch(host: Any?, productId: String) = TipAnswer.OK
            override suspend fun consume(token: String): Boolean {
                tries += token
                awaitCancellation()
            }
        }
        val model = TipJarModel(silent, loadTimeoutMs = 1_000, callTimeoutMs = 2_000)
        model.open()
        // 3_000 is the 1_000 ms load timeout on prices plus the 2_000 ms call timeout on the
        // consume of "a", so open ran the two one after the other.
        assertEquals(3_000, currentTime)
        assertEquals(TipShelf.State.UNAVAILABLE, model.shelf.value.state)
        // The consume that never answered is not left in flight: the next sweep tries again.
        model.sweep()
        assertEquals(listOf("a", "a"), tries)
    }

    @Test
    fun tipJarRules() {
        // True only when the purchase names products and each of them is a tip; one non-tip or an
        // empty list makes it false.
        assertTrue(TipJar.isTip(tip("a", ids = listOf("tip_1", "tip_10"))))
        assertFalse(TipJar.isTip(tip("a", ids = listOf("tip_1", "pro"))))
        assertFalse(TipJar.isTip(tip("a", ids = emptyList())))

        val owned = listOf(
            tip("a"), tip("a", quantity = 2), tip("b", PENDING), tip("c", OTHER), tip(""),
            tip("d", ids = listOf("tip_3", "pro")), tip("e"), tip("f"),
        )
        // Traced: the first "a" is kept at quantity 1 and the second, with the same token, is
        // dropped. b is pending, c is in state OTHER, "" has no token, d includes pro and e is
        // skipped, so only f remains.
        assertEquals(listOf("a" to 1, "f" to 1), TipJar.toConsume(owned, skip = setOf("e")).map { it.token to it.quantity })

        assertNull(TipJar.messageFor(TipAnswer.OK))
        assertNull(TipJar.messageFor(TipAnswer.CANCELED))
        val failures = listOf(TipAnswer.ALREADY_OWNED, TipAnswer.UNAVAILABLE, TipAnswer.NETWORK, TipAnswer.OTHER)
        // mapNotNull, then toSet keeping 4, shows that each failure has its own non-null line.
        assertEquals(4, failures.mapNotNull(TipJar::messageFor).toSet().size)
    }
}
