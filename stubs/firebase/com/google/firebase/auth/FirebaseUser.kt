// Stand-in for Firebase Auth: the signed-in user and call results of the in-memory sign-in service in stubs/,
// kept here because no registry here serves Firebase.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task

/** A view of one account; its profile reads come from the account as it is now. */
class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    private val account: FirebaseAuth.Account,
) {
    val uid: String get() = account.uid
    val displayName: String? get() = synchronized(auth.lock) { account.displayName }
    val email: String? get() = synchronized(auth.lock) { account.email }
    val photoUrl: Uri? get() = synchronized(auth.lock) { account.photoUrl }?.let(Uri::parse)

    /** Always current: claims set with [FirebaseAuth.setCustomUserClaims] appear even without [forceRefresh]. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = auth.idToken(account)

    /** Fails with [FirebaseAuthRecentLoginRequiredException] when the last sign-in is over 5 minutes old. */
    fun delete(): Task<Void> = auth.delete(account)

    /** Refreshes the sign-in time when [credential] belongs to this account; fails otherwise. */
    fun reauthenticate(credential: AuthCredential): Task<Void> = auth.reauthenticate(account, credential)

    override fun toString() = "FirebaseUser($uid)"
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?, val claims: Map<String, Any>)
