package com.zalrinia.app.auth

import android.app.Activity
import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.zalrinia.app.BuildConfig
import com.zalrinia.app.work.NewPostsWorker
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.tasks.await

object GoogleSignIn {

    /**
     * False when the build has no usable "default_web_client_id" string,
     * so callers can show a clear message instead of running into
     * Credential Manager's own failure below.
     */
    fun isConfigured(context: Context): Boolean {
        return webClientId(context) != null
    }

    /** Runs the system "Sign in with Google" sheet, then signs Firebase in with the result. */
    suspend fun signIn(activity: Activity): String {
        val firebaseAuth = FirebaseAuth.getInstance()
        val credential = googleCredential(activity)
        val result = firebaseAuth.signInWithCredential(credential).await()
        return result.user?.uid
            ?: error("Sign-in finished without an account.")
    }

    /** Asks Google again (same system sheet) to confirm it's still this person's account, without creating or switching anyone. */
    suspend fun reauthenticate(activity: Activity) {
        val user = FirebaseAuth.getInstance().currentUser
            ?: error("Not signed in")
        val credential = googleCredential(activity)
        user.reauthenticate(credential).await()
    }

    private suspend fun googleCredential(activity: Activity): AuthCredential {
        val webClientId = webClientId(activity)
            ?: error("Google sign-in isn't switched on for this build yet.")
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(
                GetSignInWithGoogleOption.Builder(webClientId).build(),
            )
            .build()

        val credentialManager = CredentialManager.create(activity)
        // Throws if the person dismisses the sheet or has no usable account, and the error goes to
        // the caller.
        val response = credentialManager.getCredential(activity, request)
        val credential = response.credential

        // Only a Google ID token can become a Firebase credential, so any other credential type
        // stops here.
        check(
            credential is CustomCredential &&
                credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL",
        ) { "Google didn't return a sign-in token." }

        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        // Only the ID token is passed, with no access token.
        return GoogleAuthProvider.getCredential(idToken, null)
    }

    /**
     * Sign-in for builds pointed at the local test servers: signs in the
     * test account for the given letter, creating it if that fails.
     */
    suspend fun testSignIn(letter: String): String {
        check(BuildConfig.ALLOW_TEST_SIGN_IN) {
            "Test sign-in only works against the local test servers."
        }
        val email = "test+${letter.lowercase()}@zalrinia.example"
        val password = "TEST_PASSWORD_PLACEHOLDER"
        val auth = FirebaseAuth.getInstance()
        // Any sign-in failure, not only a missing account, leads to a create attempt.
        val result = runCatching {
            auth.signInWithEmailAndPassword(email, password).await()
        }.getOrElse {
            auth.createUserWithEmailAndPassword(email, password).await()
        }
        return result.user?.uid
            ?: error("Test sign-in failed")
    }

    fun webClientId(context: Context): String? {
        val id = context.resources.getIdentifier(
            "default_web_client_id", "string", context.packageName,
        )
        // getIdentifier gives 0 when the resource doesn't exist, and a blank value counts as unset
        // too.
        if (id == 0) return null
        return context.getString(id).takeIf { it.isNotBlank() }
    }

    suspend fun signOut(context: Context) {
        // Stop the background check for new posts before signing out.
        NewPostsWorker.cancel(context)
        FirebaseAuth.getInstance().signOut()
        // A failure to clear saved credentials is ignored, since Firebase is already signed out.
        runCatching {
            CredentialManager.create(context)
                .clearCredentialState(ClearCredentialStateRequest())
        }
    }
}
