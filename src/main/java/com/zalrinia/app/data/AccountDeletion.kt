package com.zalrinia.app.data

import android.app.Activity
import com.zalrinia.app.auth.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Deletes everything the app keeps about you (your posts, your sightings,
 * your user doc, your account), then signs out.
 */
object AccountDeletion {

    /**
     * The data goes first because deleting the account signs the user out, leaving no user to make
     * these deletes.
     */
    suspend fun deleteEverything(activity: Activity) {
        val auth = FirebaseAuth.getInstance()
        // Throws before anything is deleted when no one is signed in.
        val uid = auth.currentUser?.uid ?: error("Not signed in")
        val firestore = FirebaseFirestore.getInstance()

        // 1. Your own posts, through the repository.
        val repository = PostRepository()
        repository.mine().forEach { repository.delete(it) }

        // 2. Your sightings on any post, in batches.
        val sightings = firestore.collectionGroup("sightings")
            .whereEqualTo("reporterUid", uid)
            .get()
            .await()
        // A Firestore batch takes at most 500 writes, so 400 stays under. Each chunk commits on
        // its own, so a failure keeps the earlier chunks deleted.
        sightings.documents.chunked(400).forEach { chunk ->
            val batch = firestore.batch()
            chunk.forEach { batch.delete(it.reference) }
            batch.commit().await()
        }

        // 3. Your user doc.
        firestore.collection("users").document(uid).delete().await()

        // 4. The account itself. If the sign-in is too old, sign in again and
        //    retry once.
        auth.currentUser?.let { user ->
            try {
                user.delete().await()
            } catch (e: FirebaseAuthRecentLoginRequiredException) {
                // If this throws, the retry and the sign-out below are skipped.
                GoogleSignIn.reauthenticate(activity)
                auth.currentUser?.delete()?.await()
            }
        }

        // Reached only when every step above succeeded.
        GoogleSignIn.signOut(activity)
    }
}
