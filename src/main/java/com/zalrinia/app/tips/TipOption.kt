package com.zalrinia.app.tips

/** One tip on offer, ready to put on the shop card: what to press, and what it costs as Play words it. */
data class TipOption(val productId: String, val label: String, val price: String)
