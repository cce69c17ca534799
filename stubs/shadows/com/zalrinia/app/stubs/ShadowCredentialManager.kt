// Stand-in for Google's account sheet: a Robolectric shadow of Android's CredentialManager, kept in
// stubs/ because a sign-in service is not rebuilt here. It answers every request at once with a Google
// ID-token credential for one test account, which the Firebase Auth stand-in in stubs/firebase signs in.
package com.zalrinia.app.stubs

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Base64
import java.util.concurrent.Executor

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val google = GoogleIdTokenCredential.Builder()
            .setId(EMAIL)
            .setDisplayName(NAME)
            .setIdToken(idToken())
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(google.type, google.data))) }
    }

    @Implementation
    protected fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void?, ClearCredentialStateException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        const val SUBJECT = "google-test-account-1"
        const val EMAIL = "google.tester@zalrinia.example"
        const val NAME = "Robin Tester"

        /** An unsigned JWT with the claims that Google puts in an ID token. */
        private fun idToken(): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            val header = JSONObject().put("alg", "none").put("typ", "JWT")
            val payload = JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("sub", SUBJECT)
                .put("email", EMAIL)
                .put("name", NAME)
            return listOf(header, payload).joinToString(".") { encoder.encodeToString(it.toString().toByteArray()) } + "."
        }
    }
}
