/*
 * Builds the two notification channels, the ongoing service notification and a reactivation
 * reminder, and reports whether the service notification can be seen. channels must run before
 * either notification is posted, so GatewayService calls it in onCreate and reminder calls it
 * itself. Both notifications open MainActivity through the same PendingIntent, and the service
 * notification also carries a stop action sent to GatewayStopReceiver. Other code uses SERVICE_ID
 * and REMINDER_ID to cancel or replace each notification.
 */
package com.eldatec.gateway.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.eldatec.gateway.R
import com.eldatec.gateway.ui.GatewayColors
import com.eldatec.gateway.ui.MainActivity

object GatewayNotifications {
    const val SERVICE_ID = 1101
    const val REMINDER_ID = 1102
    const val CHANNEL = "gateway_service_v1"
    const val REMINDER_CHANNEL = "gateway_reactivation_v1"

    /**
     * Runs on every service start: re-creating a channel with an existing id only refreshes its
     * name and description and keeps any importance the user has changed.
     */
    fun channels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Gateway activo", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Estado persistente del servicio de eldaTec Gateway"
                setShowBadge(false)
            }
        )
        manager.createNotificationChannel(
            NotificationChannel(REMINDER_CHANNEL, "Reactivar gateway", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Aviso después de reinicio o actualización"
            }
        )
    }

    /**
     * Returns false when the app's notifications are off or the service channel is blocked. A
     * channel that does not exist yet counts as visible, so a fresh install passes. GatewayService
     * checks this before it marks the gateway active.
     */
    fun visible(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) {
            return false
        }
        val channel = manager.getNotificationChannel(CHANNEL)
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    private fun open(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT makes both notifications reuse one
        // PendingIntent. SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead
        // of stacking a new one.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun active(context: Context): Notification {
        // Request code 1 keeps this broadcast PendingIntent apart from the one that opens the
        // activity.
        val stop = PendingIntent.getBroadcast(
            context,
            1,
            Intent(context, GatewayStopReceiver::class.java)
                .setAction("com.eldatec.gateway.STOP_GATEWAY"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("eldaTec Gateway · activo")
            .setContentText("Gateway activo · heartbeat, SIMs y cola SMS.")
            .setStyle(Notification.BigTextStyle().bigText(
                "eldaTec Gateway está activo. Los SMS de la cola se envían por la SIM asignada si habilitas el envío en la app."
            ))
            .setColor(GatewayColors.purple)
            .setContentIntent(open(context))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .addAction(Notification.Action.Builder(null, "DETENER", stop).build())
            .build()
    }

    fun reminder(context: Context) {
        channels(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Returns without posting when notifications are off, or on Android 13 and later when
        // POST_NOTIFICATIONS is not granted; no reminder is shown in those cases.
        if (!manager.areNotificationsEnabled() ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        try {
            manager.notify(
                REMINDER_ID,
                Notification.Builder(context, REMINDER_CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Reactivar eldaTec Gateway")
                    .setContentText("Abre la app y pulsa INICIAR GATEWAY para reactivar el servicio.")
                    .setContentIntent(open(context))
                    .setAutoCancel(true)
                    .build()
            )
        } catch (_: SecurityException) {
            // The permission can be revoked between the check and notify.
        }
    }
}
