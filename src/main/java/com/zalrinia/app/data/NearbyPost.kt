package com.zalrinia.app.data

/** A post together with its distance in kilometres. */
data class NearbyPost(
    val post: LostPost,
    val km: Double
)
