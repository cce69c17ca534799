// Stand-in for Firebase Auth: an in-memory sign-in service kept in stubs/ because no registry here serves Firebase.
package com.google.firebase.auth

import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlin.random.Random

/**
 * The accounts live in memory for the life of the process, guarded by one lock. Every call runs at
 * once and returns an already completed Task. Sign-in times use [SystemClock.elapsedRealtime], so a
 * Robolectric test can age a sign-in past the recent-login limit by advancing the clock.
 */
class FirebaseAuth private constructor() {

    internal class Account(
        val uid: String,
        var email: String?,
        var password: String?,
        var googleSub: String?,
        var displayName: String?,
        var photoUrl: String?,
    ) {
        var claims: Map<String, Any> = emptyMap()
        var signedInAt = 0L
    }

    internal val lock = Any()
    private val accounts = LinkedHashMap<String, Account>()
    private var user: FirebaseUser? = null

    val currentUser: FirebaseUser? get() = synchronized(lock) { user }

    /** Signs in with a Google credential, creating the account on its first use. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = task { signIn(find(credential, create = true)!!) }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        val account = byEmail(email)
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        if (account.password == null || account.password != password) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        }
        signIn(account)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        if ('@' !in email) throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        // A weak password fails here with the base FirebaseAuthInvalidCredentialsException.
        // Firebase throws its subclass FirebaseAuthWeakPasswordException instead.
        if (password.length < 6) throw FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.")
        if (byEmail(email) != null) {
            throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        }
        signIn(newAccount(email.trim(), password, null, null, null))
    }

    fun signOut() {
        synchronized(lock) { user = null }
    }

    /**
     * The stand-in's counterpart of the Admin SDK's setCustomUserClaims: replaces the custom claims
     * of account [uid]. They show up in the next [FirebaseUser.getIdToken] result (no token caching).
     */
    fun setCustomUserClaims(uid: String, claims: Map<String, Any>) {
        synchronized(lock) {
            val account = requireNotNull(accounts[uid]) { "No account with uid $uid" }
            account.claims = LinkedHashMap(claims)
        }
    }

    // ---- used by FirebaseUser ----

    internal fun idToken(account: Account): Task<GetTokenResult> = task {
        requireLive(account)
        val claims = LinkedHashMap<String, Any>()
        claims["sub"] = account.uid
        claims["user_id"] = account.uid
        account.email?.let { claims["email"] = it }
        claims.putAll(account.claims)
        // Firebase's ID token is a signed JWT with issuer, audience and time claims. Here the
        // token is a plain dotted string, and the claims hold only sub, user_id, email and the
        // custom ones.
        GetTokenResult("stand-in-token." + account.uid + "." + Random.nextLong().toULong(), claims)
    }

    internal fun delete(account: Account): Task<Void> = voidTask {
        requireLive(account)
        if (now() - account.signedInAt > RECENT_LOGIN_MS) {
            throw FirebaseAuthRecentLoginRequiredException(
                "ERROR_REQUIRES_RECENT_LOGIN",
                "This operation is sensitive and requires recent authentication. Log in again before retrying this request.",
            )
        }
        accounts.remove(account.uid)
        if (user?.uid == account.uid) user = null
    }

    internal fun reauthenticate(account: Account, credential: AuthCredential): Task<Void> = voidTask {
        requireLive(account)
        val other = find(credential, create = false)
        if (other !== account) {
            throw FirebaseAuthInvalidUserException(
                "ERROR_USER_MISMATCH",
                "The supplied credentials do not correspond to the previously signed in user.",
            )
        }
        account.signedInAt = now()
    }

    // ---- internals; all run under the lock ----

    private fun find(credential: AuthCredential, create: Boolean): Account? {
        val google = credential as? GoogleAuthCredential
            ?: throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "Unsupported credential.")
        val p = google.profile()
        val account = accounts.values.firstOrNull { it.googleSub == p.sub }
            ?: p.email?.let { byEmail(it) }?.also { it.googleSub = p.sub } // same email: link Google to it
            ?: if (create) newAccount(p.email, null, p.sub, p.name, p.picture) else null
        account?.apply {
            if (displayName == null) displayName = p.name
            if (photoUrl == null) photoUrl = p.picture
        }
        return account
    }

    private fun byEmail(email: String): Account? =
        accounts.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun newAccount(email: String?, password: String?, sub: String?, name: String?, picture: String?): Account {
        val uid = String(CharArray(28) { ID_CHARS[Random.nextInt(ID_CHARS.length)] })
        return Account(uid, email, password, sub, name, picture).also { accounts[uid] = it }
    }

    private fun signIn(account: Account): AuthResult {
        account.signedInAt = now()
        val signedIn = user?.takeIf { it.uid == account.uid } ?: FirebaseUser(this, account)
        user = signedIn
        return AuthResult(signedIn)
    }

    private fun requireLive(account: Account) {
        if (accounts[account.uid] !== account) {
            throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "This account has been deleted.")
        }
    }

    private fun now() = SystemClock.elapsedRealtime()

    private inline fun <T> task(block: () -> T): Task<T> = synchronized(lock) {
        try {
            Tasks.forResult(block())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    private inline fun voidTask(block: () -> Unit): Task<Void> = synchronized(lock) {
        try {
            block()
            Tasks.forResult<Void>(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    companion object {
        /** How old a sign-in may be for [FirebaseUser.delete] to go through. */
        const val RECENT_LOGIN_MS = 5 * 60 * 1000L
        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val shared = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}
