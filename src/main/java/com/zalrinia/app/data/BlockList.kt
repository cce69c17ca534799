package com.zalrinia.app.data

/**
 * Pure logic for who you have blocked: parsing the stored list, the limits on
 * blocking, and filtering their posts and sightings out.
 */
object BlockList {

    /** Reads the stored entries, skipping any that are not a map with a uid. */
    fun parse(raw: List<*>?): List<BlockedPerson> = (raw ?: emptyList<Any?>()).mapNotNull { item ->
        val map = item as? Map<*, *> ?: return@mapNotNull null
        // A null, non-string or empty uid drops the entry, and a missing name becomes "".
        val uid = map["uid"] as? String
        if (uid.isNullOrEmpty()) return@mapNotNull null
        BlockedPerson(uid, map["name"] as? String ?: "")
    }

    /**
     * A set makes the membership checks in the filters cheap.
     */
    fun uids(people: List<BlockedPerson>): Set<String> = people.mapTo(HashSet()) { it.uid }

    /** Newest first, one entry per uid. */
    fun listed(people: List<BlockedPerson>): List<BlockedPerson> =
        people.asReversed().distinctBy { it.uid }

    /** Trims the name and cuts it to at most [NAME_MAX] characters. */
    fun keptName(raw: String?): String {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.length <= NAME_MAX) return trimmed
        // A cut never ends on a high surrogate, so no character is split in half.
        val cut = if (Character.isHighSurrogate(trimmed[NAME_MAX - 1])) NAME_MAX - 1 else NAME_MAX
        // Trimmed again because the cut can end on a space.
        return trimmed.substring(0, cut).trim()
    }

    /** Firestore field values must not be null, so a nameless person is `""`, not absent. */
    fun entry(uid: String, name: String): Map<String, String> =
        mapOf("uid" to uid, "name" to keptName(name))

    /** Every entry stored for [uid], with the name exactly as stored. */
    fun entriesFor(uid: String, people: List<BlockedPerson>): List<Map<String, String>> =
        people.filter { it.uid == uid }.map { mapOf("uid" to it.uid, "name" to it.name) }

    /** Why you cannot block [theirUid], or null when you may. */
    fun whyNot(myUid: String, theirUid: String, people: List<BlockedPerson>): String? = when {
        // Checks run in order, so a duplicate reports "already blocked" even at the limit.
        theirUid.isEmpty() || theirUid.length > UID_MAX -> "This person can't be blocked."
        theirUid == myUid -> "You can't block yourself."
        people.any { it.uid == theirUid } -> "You already blocked them."
        people.size >= MAX -> "You've blocked $MAX people, the most the app keeps." +
            " Unblock someone first (Home > Blocked people)."
        else -> null
    }

    /**
     * An empty set returns the same list, unfiltered.
     */
    fun posts(list: List<NearbyPost>, blocked: Set<String>): List<NearbyPost> =
        if (blocked.isEmpty()) list else list.filter { it.post.posterUid !in blocked }

    fun sightings(list: List<Sighting>, blocked: Set<String>): List<Sighting> =
        if (blocked.isEmpty()) list else list.filter { it.reporterUid !in blocked }

    /** Your own post is never hidden. */
    fun hidesPost(post: LostPost, myUid: String?, blocked: Set<String>): Boolean =
        post.posterUid != myUid && post.posterUid in blocked

    /**
     * The ids of the sightings after [known] up to [count], at most the last
     * [max], oldest first. Empty when nothing new arrived.
     */
    fun newSightingIds(known: Int, count: Int, max: Int = 30): List<String> {
        // This also covers a count that went down.
        if (count <= known) return emptyList()
        // With known 5, count 50 and max 30, first is max(6, 21) = 21, giving "21" to "50". With
        // known 45, it gives "46" to "50".
        val first = maxOf(known + 1, count - max + 1)
        return (first..count).map { it.toString() }
    }

    /**
     * How many new sightings to announce: those whose ids were not fetched,
     * floored at zero, plus the fetched ones not from blocked people.
     */
    fun sightingsToAnnounce(
        newCount: Int,
        fetchedIds: Int,
        fetched: List<Sighting>,
        blocked: Set<String>,
    ): Int = (newCount - fetchedIds).coerceAtLeast(0) + sightings(fetched, blocked).size

    const val NAME_MAX = 60 // [keptName]
    const val MAX = 500 // [whyNot]

    /** Longest uid [whyNot] accepts. */
    const val UID_MAX = 128 // [whyNot]

    const val UNKNOWN = "Someone"

    const val CONFIRM_TEXT = "You won't see their posts or sightings any more."

    fun confirmTitle(name: String): String =
        "Block ${name.ifBlank { "this person" }}?"
}
