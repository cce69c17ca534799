// Stand-in for Firebase Auth: credentials and errors of the in-memory sign-in service in stubs/,
// kept here because no registry here serves Firebase.
package com.google.firebase.auth

import android.util.Base64
import com.google.firebase.FirebaseException
import org.json.JSONObject

abstract class AuthCredential internal constructor() {
    abstract val provider: String
}

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential {
        require(idToken != null || accessToken != null) { "Must specify an idToken or an accessToken." }
        return GoogleAuthCredential(idToken)
    }
}

/**
 * Carries a Google ID token (a JWT "header.payload.signature"). The stand-in trusts its payload without
 * checking the signature, audience or expiry, and reads the claims sub, email, name and picture.
 */
internal class GoogleAuthCredential(private val idToken: String?) : AuthCredential() {
    override val provider get() = GoogleAuthProvider.PROVIDER_ID

    class Profile(val sub: String, val email: String?, val name: String?, val picture: String?)

    fun profile(): Profile {
        val json = try {
            val payload = idToken!!.split('.').also { require(it.size == 3) }[1]
            JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8))
        } catch (e: Exception) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The Google ID token could not be read.")
        }
        fun str(key: String) = if (json.isNull(key)) null else json.optString(key).ifEmpty { null }
        val sub = str("sub")
            ?: throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The Google ID token has no subject.")
        return Profile(sub, str("email"), str("name"), str("picture"))
    }
}

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseAuthRecentLoginRequiredException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
