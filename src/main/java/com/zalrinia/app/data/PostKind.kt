/*
 * Lists the kinds that can be reported, each with a long and a short label. Stored names it does
 * not recognise fall back to PET.
 */
package com.zalrinia.app.data

/** What is being reported lost. */
enum class PostKind(val label: String, val short: String) {
    CHILD("Missing child", "Child"),
    ADULT("Missing adult in someone's care (dementia, disability, medical)", "Adult in care"),
    PET("Lost pet", "Pet");

    val isPerson: Boolean get() = this != PET

    companion object {
        /**
         * The match is exact and case-sensitive, so "pet" or an empty string also yields PET.
         */
        fun of(name: String): PostKind = entries.firstOrNull { it.name == name } ?: PET
    }
}
