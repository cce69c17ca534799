/*
 * Posts a sighting for a lost post from the form state. It needs a signed-in user with a profile,
 * encodes any photo on the Default dispatcher, and dates the sighting back from now before calling
 * the repository. Every failure along the way ends in the catch, including a missing spot, which
 * shows the message and clears sending.
 */
package com.zalrinia.app.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zalrinia.app.data.LostPost
import com.zalrinia.app.data.PostRepository
import com.zalrinia.app.data.UserRepository
import com.zalrinia.app.location.LatLng
import com.zalrinia.app.util.Photos
import com.google.firebase.auth.FirebaseAuth

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves the reporter's name, encodes the photo, and posts the sighting. */
internal class SightingSubmitter(
    private val bitmap: Bitmap?,
    private val repo: PostRepository,
    private val post: LostPost,
    private val onDone: (Boolean) -> Unit,
    private val spot: MutableState<LatLng?>,
    private val note: MutableState<String>,
    private val minutesAgo: MutableIntState,
    private val error: MutableState<String?>,
    private val sending: MutableState<Boolean>,
) {
    suspend fun send() {
        try {
            // error() throws IllegalStateException, so a signed-out user sees "Couldn't send: Not
            // signed in".
            val uid = FirebaseAuth.getInstance().currentUser?.uid
                ?: error("Not signed in")
            val reporterName = UserRepository().getProfile(uid)?.displayName ?: error("No profile")
            val photo = bitmap?.let {
                withContext(Dispatchers.Default) { Photos.toBase64(it, 800, 150_000) }
            }.orEmpty()
            // The 60_000L literal keeps the product a Long; 30 minutes ago gives now minus
            // 1,800,000 ms.
            val seenAt = Date(System.currentTimeMillis() - minutesAgo.intValue * 60_000L)
            // A null spot throws NullPointerException here and is reported like any other failure.
            repo.addSighting(post.id, spot.value!!.lat, spot.value!!.lng, note.value, photo, seenAt, reporterName)
            onDone(true)
        } catch (e: Exception) {
            error.value = "Couldn't send: ${e.message}"
            sending.value = false
        }
    }
}
