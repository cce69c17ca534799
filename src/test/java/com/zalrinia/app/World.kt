package com.zalrinia.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zalrinia.app.auth.GoogleSignIn
import com.zalrinia.app.data.Blocks
import com.zalrinia.app.data.UserRepository
import com.zalrinia.app.ui.screens.CURRENT_CONSENT_VERSION
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** What the tests set up around the app: the stand-ins' state, accounts, permissions and location. */
object World {
    val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** The stand-ins live as long as the test process, so each test starts from empty. */
    fun reset() {
        FirebaseAuth.getInstance().signOut()
        FirebaseFirestore.getInstance().clearPersistence()
        Blocks.clear()
    }

    /** Signs in test+[letter] through the app's own test sign-in, with a profile and consent. */
    fun signIn(letter: String, name: String = "Tester ${letter.uppercase()}", profile: Boolean = true, consent: Boolean = true): String = runBlocking {
        val uid = GoogleSignIn.testSignIn(letter)
        if (profile) UserRepository().createProfile(uid, name, 1990, 1)
        if (consent) UserRepository().acceptConsent(uid, CURRENT_CONSENT_VERSION)
        uid
    }

    fun grantLocation(lat: Double, lng: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }
}
