package com.zalrinia.app.tips

/** One purchase this device holds, in the words the tips and nothing else need. */
data class TipPurchase(
    val token: String,
    val productIds: List<String>,
    val state: State,
    /** How many were paid for; one unless given. */
    val quantity: Int = 1,
) {
    /**
     * Only PURCHASED records pass TipJar.toConsume. PENDING and OTHER records are left unconsumed.
     */
    enum class State {
        /** The charge has gone through; there is a thank-you to send. */
        PURCHASED,

        /** Play is still holding the payment. */
        PENDING,

        /** Anything else Play hands back, which is never something to thank. */
        OTHER,
    }
}
