package com.zalrinia.app.data

/**
 * One blocked person, stored with their name so the list can be shown
 * without a read per person.
 */
data class BlockedPerson(val uid: String, val name: String) {
    /**
     * Blank covers empty and whitespace-only names, so neither shows as a gap.
     */
    val shownName: String
        get() = name.ifBlank { BlockList.UNKNOWN }
}
