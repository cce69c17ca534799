package com.zalrinia.app.tips

/**
 * The tip jar, as plain values with no Play types in sight: the card's texts,
 * the options on offer, the answer to a failed buy, and the tips to consume.
 */
object TipJar {
    /** The four tips, smallest first. */
    val PRODUCT_IDS = listOf("tip_1", "tip_3", "tip_5", "tip_10")

    const val LOAD_TIMEOUT_MS = 10_000L

    const val CALL_TIMEOUT_MS = 15_000L

    const val CARD_TITLE = "Support Find Them"
    const val CARD_TEXT =
        "Find Them is free with no ads. If it helped you, you can leave a tip. Tips don't unlock anything."
    const val CARD_BUTTON = "Leave a tip"

    const val UNAVAILABLE = "Tips aren't available right now."
    const val THANK_YOU = "Thank you! Your tip helps keep Find Them free."
    const val PENDING = "Thanks! Your tip will go through when the payment finishes."
    const val PENDING_MANY = "Thanks! Your tips will go through when the payment finishes."

    private val LABELS = mapOf(
        "tip_1" to "Small tip",
        "tip_3" to "Tip",
        "tip_5" to "Big tip",
        "tip_10" to "Huge tip",
    )

    /** Said under the tip you can give any amount of: the number you pick on the next screen. */
    const val ANY_AMOUNT_ID = "tip_1"
    const val ANY_AMOUNT_HINT = "Pick how many on the next screen to tip any amount."

    /**
     * Only tip_1 carries a hint. Every other id gets null.
     */
    fun hintFor(productId: String): String? = if (productId == ANY_AMOUNT_ID) ANY_AMOUNT_HINT else null

    /** Said once the tip has gone through. Counts the tips when there is more than one. */
    fun thankYou(count: Int): String = when {
        // Zero or negative counts fall here too and get the single thank-you.
        count <= 1 -> THANK_YOU
        else -> "Thank you for your $count tips! They help keep Find Them free."
    }

    /** How many tips one purchase record stands for: its quantity, never less than one. */
    fun count(purchase: TipPurchase): Int = purchase.quantity.coerceAtLeast(1)

    fun isTip(productId: String): Boolean = productId in PRODUCT_IDS

    /**
     * A purchase with no product ids, or one that mixes a tip with anything else, is not a tip.
     */
    fun isTip(purchase: TipPurchase): Boolean =
        purchase.productIds.isNotEmpty() && purchase.productIds.all { isTip(it) }

    /** The tips worth showing: only ids Play returned a non-blank price for. */
    fun options(prices: Map<String, String>?): List<TipOption> =
        PRODUCT_IDS.mapNotNull { id ->
            val price = prices?.get(id)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // getValue throws for an id with no label, so every entry in PRODUCT_IDS needs one in
            // LABELS.
            TipOption(id, LABELS.getValue(id), price)
        }

    fun shelf(prices: Map<String, String>?): TipShelf {
        val options = options(prices)
        // A null map, or one with no non-blank prices, gives UNAVAILABLE with an empty option
        // list.
        return if (options.isEmpty()) TipShelf(TipShelf.State.UNAVAILABLE)
        else TipShelf(TipShelf.State.READY, options)
    }

    /**
     * The purchased tips still to consume: those with a token that is not in [skip],
     * one per token.
     */
    fun toConsume(purchases: List<TipPurchase>, skip: Set<String>): List<TipPurchase> =
        purchases
            .filter {
                // Only settled tips with a usable token are picked. distinctBy keeps the first
                // record per token, so each token is consumed once.
                it.state == TipPurchase.State.PURCHASED &&
                    isTip(it) &&
                    !it.token.isEmpty() &&
                    it.token !in skip
            }
            .distinctBy { it.token }

    /** The one plain line a failed buy is met with, or nothing where a cancel is not a failure. */
    fun messageFor(answer: TipAnswer): String? = when (answer) {
        // OK needs no failure line, and a cancel shows nothing.
        TipAnswer.OK, TipAnswer.CANCELED -> null
        TipAnswer.ALREADY_OWNED -> "An earlier tip was still finishing. Try again in a moment."
        TipAnswer.UNAVAILABLE -> "Google Play can't take tips right now. Try again later."
        TipAnswer.NETWORK -> "Couldn't reach Google Play. Check your connection and try again."
        TipAnswer.OTHER -> "The tip didn't go through. Try again later."
    }
}
