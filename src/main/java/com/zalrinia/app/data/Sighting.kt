/*
 * Holds one reported sighting: who reported it, where, a note, a photo and when it was seen and
 * saved.
 */
package com.zalrinia.app.data

import com.google.firebase.firestore.DocumentId
import java.util.Date

/**
 * Every field has a default, giving the no-argument constructor Firestore needs.
 */
data class Sighting(
    @DocumentId var id: String = "",
    var reporterUid: String = "",
    var reporterName: String = "",
    var lat: Double = 0.0,
    var lng: Double = 0.0,
    var note: String = "",
    var photo: String = "",
    var seenAt: Date? = null,
    var createdAt: Date? = null
)
