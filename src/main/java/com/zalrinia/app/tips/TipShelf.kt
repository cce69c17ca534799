package com.zalrinia.app.tips

/** What the support card shows: still loading, the tips on offer, or that tips are unavailable. */
data class TipShelf(
    val state: State = State.LOADING,
    val options: List<TipOption> = emptyList(),
    val message: String? = null,
) {
    /**
     * LOADING is the default. TipJar.shelf only yields READY or UNAVAILABLE.
     */
    enum class State { LOADING, READY, UNAVAILABLE }
}
