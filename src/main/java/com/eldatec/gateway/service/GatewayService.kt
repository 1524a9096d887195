/*
 * Runs the gateway as a foreground service. onCreate promotes it to foreground; onStartCommand
 * then checks pairing, notification visibility and the saved resume flag before it creates the SIM
 * inventory and workers. requestStop or onDestroy tears them down again. Status flows out through
 * GatewayRuntime, and the companion's current exposes the live instance so GatewayRuntime.stop can
 * ask it to stop.
 */
package com.eldatec.gateway.service

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.eldatec.gateway.data.CredentialStore
import com.eldatec.gateway.data.GatewaySettings
import com.eldatec.gateway.data.LocalLogs
import com.eldatec.gateway.sms.SimInventory

class GatewayService : Service() {
    private var workers: GatewayWorkers? = null
    private var sims: SimInventory? = null
    /**
     * Set only after startForeground succeeds; onStartCommand refuses to run without it.
     */
    private var foreground = false
    /**
     * Once true, no new workers are created and further stop requests are ignored.
     */
    private var closing = false

    override fun onCreate() {
        super.onCreate()
        current = this
        LocalLogs.initialize(applicationContext)
        GatewayNotifications.channels(this)
        // Promotion happens here, before any validation, so it follows startForegroundService
        // promptly; Android 14 and later also require a service type.
        try {
            val notification = GatewayNotifications.active(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    GatewayNotifications.SERVICE_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                )
            } else {
                @Suppress("DEPRECATION")
                startForeground(GatewayNotifications.SERVICE_ID, notification)
            }
            foreground = true
        } catch (_: Exception) {
            GatewayRuntime.failed("Android rechazó el servicio foreground. Revisa permisos y vuelve a iniciar.")
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!foreground) {
            stopSelf()
            return START_NOT_STICKY
        }

        try {
            val credentials = CredentialStore(this)
            // Each check throws when it fails and lands in the catch below: pending() returning
            // true, no session, a session for another device UUID, a hidden notification, or an
            // unsaved resume flag.
            check(!credentials.pending())
            val session = checkNotNull(credentials.load()) { "Not paired" }
            check(session.uuid == GatewaySettings(this).deviceUuid)
            check(GatewayNotifications.visible(this))
            // The saved flag lets GatewayRecoveryReceiver show a reminder after a reboot or
            // update.
            check(GatewayRuntime.remember(this, true))

            getSystemService(NotificationManager::class.java)
                .cancel(GatewayNotifications.REMINDER_ID)
            if (!GatewayRuntime.running) GatewayRuntime.active()

            val inventory = sims ?: SimInventory(applicationContext).also { sims = it }
            // A repeated start command reuses the existing inventory and workers.
            if (workers == null && !closing) {
                // On worker failure, this clears the resume flag, stops without reporting, and
                // then shows the message.
                workers = GatewayWorkers(applicationContext, session, inventory) { message ->
                    GatewayRuntime.remember(this, false)
                    requestStop(reportStopped = false)
                    GatewayRuntime.failed(message)
                }
            }
        } catch (_: Exception) {
            // The exception detail is not shown to the user.
            GatewayRuntime.failed(
                "No se pudo activar. Revisa vinculación, almacenamiento y notificaciones."
            )
            stopSelf()
        }
        return START_NOT_STICKY
    }

    fun requestStop(reportStopped: Boolean = true) {
        if (closing) return
        closing = true
        GatewayRuntime.stopping()
        val running = workers
        workers = null
        // Without workers it stops at once; otherwise stopSelf waits for the workers' close
        // callback.
        if (running == null) stopSelf() else running.close(reportStopped) { stopSelf() }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Any workers still present are closed without a stopped report and with an empty
        // callback.
        workers?.close(reportStopped = false) {}
        workers = null
        sims?.close()
        sims = null
        current = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        GatewayRuntime.destroyed()
        super.onDestroy()
    }

    /**
     * Android calls this when the foreground service exceeds the run time allowed for its type.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        GatewayRuntime.failed("Android detuvo el servicio por su límite de ejecución.")
        stopSelf()
    }

    companion object {
        var current: GatewayService? = null
            private set
    }
}
