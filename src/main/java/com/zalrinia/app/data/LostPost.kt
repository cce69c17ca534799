/*
 * Firestore-mapped record of a lost child, adult or pet post. Getters turn the raw kind and status
 * strings into PostKind and a found flag, and the expiry helpers count POST_ACTIVE_MS from
 * activeSince.
 */
package com.zalrinia.app.data

import com.google.firebase.firestore.DocumentId
import java.util.Date

/**
 * LostPost – Firestore document.
 * Kotlin data class with default values = satisfies Firestore requirements.
 */
data class LostPost(
    @DocumentId var id: String = "",

    var kind: String = "PET",
    var name: String = "",
    var description: String = "",
    var thumb: String = "",
    var lat: Double = 0.0,
    var lng: Double = 0.0,
    var cell: String = "",

    /** Firestore Timestamp -> Date is automatically mapped. */
    var lastSeenAt: Date? = null,
    var lastSeenPlace: String = "",

    var contact: String = "",
    var reportedToPolice: Boolean = false,
    var policeReportNo: String = "",

    var posterUid: String = "",
    var posterName: String = "",

    var status: String = "ACTIVE",   // ACTIVE | FOUND
    var hidden: Boolean = false,

    var sightingsCount: Int = 0,
    var reportCount: Int = 0,

    var createdAt: Date? = null,
    var activeSince: Date? = null
) {
    val postKind: PostKind get() = PostKind.of(kind)
    val isFound: Boolean get() = status == "FOUND"
    /**
     * Returns null while activeSince is unset; otherwise it returns activeSince plus 14 days.
     */
    fun expiresAt(): Date? = activeSince?.let { Date(it.time + POST_ACTIVE_MS) }
    /**
     * With no activeSince, since falls back to now, so the post never counts as expired. The
     * comparison is strict: if activeSince plus POST_ACTIVE_MS equals now exactly, the post is
     * still active.
     */
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean {
        val since = activeSince?.time ?: now
        return since + POST_ACTIVE_MS < now
    }
}
