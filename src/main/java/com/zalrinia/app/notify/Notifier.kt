/*
 * Builds and posts local notifications on two high-importance channels: one for new posts and one
 * for sightings. newPost and sighting both go through post. post returns early unless canNotify
 * allows it, creates the channels, and then posts a notification that opens MainActivity with a
 * "postId" extra. The key's hashCode serves as both the pending-intent request code and the
 * notification id. That lets a repeat for the same key replace the earlier notification.
 */
package com.zalrinia.app.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zalrinia.app.MainActivity

/**
 * Local notifications. Two channels: one for new posts near you, one for sightings
 * someone reported on YOUR post. Every notification deep-links into the app.
 */
object Notifier {
    private const val CHANNEL_NEW = "new_posts"
    private const val CHANNEL_SIGHTINGS = "sightings"

    fun ensureChannels(context: Context) {
        // Returns silently when the service is unavailable. This runs before every post, and
        // re-creating an existing channel id does not change the importance the user has set.
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_NEW, "Missing nearby",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "A person or pet was reported missing near you"
            })
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_SIGHTINGS, "Sightings of your posts",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Someone reported seeing the person or pet you posted"
            })
    }

    /** True if we're allowed to show notifications at all. */
    fun canNotify(context: Context): Boolean {
        // Before API 33 there is no runtime permission, so only the app-wide switch checked below
        // decides.
        val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return permitted && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun newPost(context: Context, postId: String, title: String, body: String) {
        post(context, CHANNEL_NEW, postId, title, body)
    }

    fun sighting(context: Context, postId: String, title: String, body: String) {
        // For example, postId "42" gives key "s_42". Its id then differs from the new-post
        // notification for "42", so both can show, and tapping either one still opens post "42".
        post(context, CHANNEL_SIGHTINGS, "s_$postId", title, body, openPostId = postId)
    }

    private fun post(
        context: Context,
        channel: String,
        key: String,
        title: String,
        body: String,
        openPostId: String = key,
    ) {
        if (!canNotify(context)) return
        ensureChannels(context)
        // Tapping opens the app on this post, via MainActivity's intent extra.
        val open = Intent(context, MainActivity::class.java)
            .putExtra("postId", openPostId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_UPDATE_CURRENT swaps in the newest extras when the same key's request code already
        // has a pending intent.
        val pi = PendingIntent.getActivity(
            context, key.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_menu_search)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        try {
            // Distinct keys whose hashCode collides would also replace each other here.
            NotificationManagerCompat.from(context).notify(key.hashCode(), notification)
        } catch (_: SecurityException) {
            // Permission was revoked between the check and the post. No crash.
        }
    }
}
