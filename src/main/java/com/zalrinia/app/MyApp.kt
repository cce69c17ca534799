package com.zalrinia.app

import android.app.Application
import com.zalrinia.app.notify.Notifier
import com.google.firebase.FirebaseApp

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process before any screen, so Firebase and channels are ready first.
        FirebaseApp.initializeApp(this)
        Notifier.ensureChannels(this)
    }
}
