package com.zalrinia.app.tips

/**
 * Everything the tip jar asks of Google Play.
 */
interface TipPlay {
    /** The tips Play returns a price for, keyed by product id. */
    suspend fun prices(ids: List<String>): Map<String, String>?

    /** The purchases Play reports for this install. */
    suspend fun purchases(): List<TipPurchase>?

    /** Hands the tap to Google Play for [productId]. */
    fun launch(host: Any?, productId: String): TipAnswer

    /** Consumes the purchase with [token]; true if that succeeded. */
    suspend fun consume(token: String): Boolean
}
