package com.zalrinia.app

import android.app.Application
import androidx.work.Configuration
import com.zalrinia.app.notify.Notifier
import com.google.firebase.FirebaseApp

class MyApp : Application(), Configuration.Provider {
    // WorkManager starts on first use (NewPostsWorker) with its default configuration.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Runs once per process before any screen, so Firebase and channels are ready first.
        FirebaseApp.initializeApp(this)
        Notifier.ensureChannels(this)
    }
}
