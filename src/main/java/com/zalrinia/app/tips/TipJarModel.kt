package com.zalrinia.app.tips

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Model for the tip jar.
 *
 * It owns no actual Play work: it only tells the [TipPlay] seam what to do and turns
 * answers into [TipShelf] state. It also keeps the sequencing the seam can't see, such
 * as ignoring a second tap while a sheet is launching.
 *
 * Every store call is bounded by a timeout; a call that times out or fails yields no
 * result instead of hanging.
 */
internal class TipJarModel(
    private val play: TipPlay,

    /** How long [open] waits for the store's prices. */
    private val loadTimeoutMs: Long = TipJar.LOAD_TIMEOUT_MS,

    /** How long any other store call gets before it is given up on. */
    private val callTimeoutMs: Long = TipJar.CALL_TIMEOUT_MS,
) {
    private val _shelf = MutableStateFlow(TipShelf())

    /** The shelf to paint. */
    val shelf: StateFlow<TipShelf> = _shelf.asStateFlow()

    /** A sheet was launched and not yet answered — a second tap now would stack two. */
    private var sheetOpen = false

    /** Tokens with a consume in flight — one worker per token. */
    private val consuming = HashSet<String>()

    /** Tokens Play has confirmed consumed. */
    private val consumed = HashSet<String>()

    /** Tokens we have already said thank you for. */
    private val thanked = HashSet<String>()

    /**
     * Fill the shelf, then finish anything a previous session paid for but never delivered.
     *
     * The store call comes before the consume.
     */
    suspend fun open() {
        // Clears a flag left by an earlier session so taps are not blocked forever.
        sheetOpen = false
        // A shelf that is already READY stays painted while prices refresh.
        if (_shelf.value.state != TipShelf.State.READY) {
            _shelf.value = _shelf.value.copy(state = TipShelf.State.LOADING)
        }

        val fresh = bounded(loadTimeoutMs) { play.prices(TipJar.PRODUCT_IDS) }
        // Keep the status line the user may be reading when the new shelf lands.
        _shelf.value = TipJar.shelf(fresh).copy(message = _shelf.value.message)

        sweep()
    }

    /** Consume whatever owned tips Play handed over and settle it. */
    suspend fun sweep() {
        // If the purchase list is unavailable, nothing is consumed.
        val owned = bounded(callTimeoutMs) { play.purchases() } ?: return
        consume(owned)
    }

    /**
     * The purchase sheet answered.
     *
     * On OK the tips are consumed and thanked for here, and [TipJar.messageFor] is not
     * consulted; any other answer gets its message from [TipJar.messageFor].
     */
    suspend fun onUpdate(answer: TipAnswer, purchases: List<TipPurchase>) {
        sheetOpen = false

        when (answer) {
            TipAnswer.OK -> {
                val tips = purchases.filter(TipJar::isTip)

                tips.filter { it.state == TipPurchase.State.PENDING }
                    .distinctBy { it.token }
                    .sumOf(TipJar::count)
                    .takeIf { it > 0 }
                    ?.let {
                        say(if (it == 1) TipJar.PENDING else TipJar.PENDING_MANY)
                    }

                consume(tips)

                val delivered = tips
                    .filter { it.state == TipPurchase.State.PURCHASED && thanked.add(it.token) }
                if (delivered.isNotEmpty()) say(TipJar.thankYou(delivered.sumOf(TipJar::count)))
                return
            }
            TipAnswer.ALREADY_OWNED -> sweep()
            else -> {} // nothing consumed, nothing to deliver
        }

        TipJar.messageFor(answer)?.let(::say)
    }

    /** A tip button was pressed. Products that are not tips cannot be bought through here. */
    suspend fun buy(host: Any?, productId: String) {
        if (!TipJar.isTip(productId) || sheetOpen) return

        clearMessage()
        val answer = try {
            play.launch(host, productId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A throwing launch is treated as OTHER, so the flag stays false and OTHER's message
            // is shown.
            TipAnswer.OTHER
        }

        // Only an OK launch leaves a sheet waiting for onUpdate. Any other answer leaves the
        // button usable again.
        sheetOpen = answer == TipAnswer.OK
        if (answer == TipAnswer.ALREADY_OWNED) sweep()
        TipJar.messageFor(answer)?.let(::say)
    }

    /** Drop the status line. */
    fun clearMessage() {
        _shelf.value = _shelf.value.copy(message = null)
    }

    private fun say(message: String) {
        _shelf.value = _shelf.value.copy(message = message)
    }

    /**
     * Consume every purchase [TipJar.toConsume] picks, skipping tokens that are
     * mid-consume or already consumed.
     *
     * Each token is marked as in flight before its consume call suspends.
     */
    private suspend fun consume(tips: List<TipPurchase>) {
        for (purchase in TipJar.toConsume(tips, consuming + consumed)) {
            // Marked before the call suspends, so a sweep running at the same time skips this
            // token instead of consuming it twice.
            consuming.add(purchase.token)
            try {
                // bounded gives null on timeout or failure, so only an explicit true counts as
                // consumed.
                if (bounded(callTimeoutMs) { play.consume(purchase.token) } == true) {
                    consumed.add(purchase.token)
                }
            } finally {
                // Cleared even on failure or cancellation. A token not confirmed as consumed can
                // then be retried by a later sweep.
                consuming.remove(purchase.token)
            }
        }
    }

    /** Run a store call, giving up — and saying nothing — if it cannot answer. */
    private suspend fun <T> bounded(ms: Long, block: suspend () -> T): T? =
        try {
            withTimeoutOrNull(ms) { block() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
}
