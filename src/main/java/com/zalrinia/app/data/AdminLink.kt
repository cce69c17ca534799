package com.zalrinia.app.data

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await

/**
 * The admin site. Only an account carrying the admin claim is pointed there.
 */
object AdminLink {
    const val URL = "https://console.example"

    /**
     * True only when this account carries the admin claim. Uses the cached
     * token; any failure counts as no claim.
     */
    suspend fun hasAdminClaim(): Boolean = try {
        val user = FirebaseAuth.getInstance().currentUser
        // Comparing with true makes a missing or non-Boolean claim false. A cached token may lag
        // behind a newly granted claim.
        user?.getIdToken(false)?.await()?.claims?.get("admin") == true
    } catch (e: Exception) {
        false
    }
}
