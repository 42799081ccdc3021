package com.talteza.guanjia.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.talteza.guanjia.R

object NotificationHelper {
    fun ensureChannels(context: Context) {
        // Creating a channel that exists already changes nothing, so this runs before every post.
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("general_notice", "通用通知", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    fun post(
        context: Context, id: Int, channel: String, title: String, text: String,
        intent: Intent?, ongoing: Boolean
    ) {
        // Without an intent of its own, a tap opens the app where it has a launch activity.
        val target = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
        val notification = Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(context.getColor(R.color.notify_accent))
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(ongoing)
            // A tap clears the notice unless it is ongoing.
            .setAutoCancel(!ongoing)
        if (target != null) notification.setContentIntent(
            PendingIntent.getActivity(
                context, id, target,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        context.getSystemService(NotificationManager::class.java).notify(id, notification.build())
    }
}
