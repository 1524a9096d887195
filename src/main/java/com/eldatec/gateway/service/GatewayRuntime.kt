/*
 * Holds process-wide gateway status (running, starting, stopping and a user-facing message) plus a
 * persisted resume flag, and notifies listeners on the main thread after each change. requestStart
 * sets starting and launches GatewayService. The service then calls active or failed, calls
 * stopping when shutdown begins, and calls destroyed from onDestroy. stop saves the cleared resume
 * flag first and only then shuts the service down.
 */
package com.eldatec.gateway.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.eldatec.gateway.data.LocalLogs

object GatewayRuntime {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableSetOf<() -> Unit>()

    @Volatile
    var running: Boolean = false
        private set

    @Volatile
    var starting: Boolean = false
        private set

    @Volatile
    var stopping: Boolean = false
        private set

    @Volatile
    var message: String = ""
        private set

    @Synchronized
    fun observe(listener: () -> Unit) {
        listeners.add(listener)
    }

    @Synchronized
    fun remove(listener: () -> Unit) {
        listeners.remove(listener)
    }

    private fun publish() {
        // Listeners run on the main looper. The set is copied under the lock, so a listener may
        // call observe or remove while it is being notified.
        handler.post {
            synchronized(this) { listeners.toList() }.forEach { it() }
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("gateway_runtime", Context.MODE_PRIVATE)

    /**
     * True only when the last start saved the flag and this process is neither running nor
     * starting the service.
     */
    fun needsResume(context: Context) =
        prefs(context).getBoolean("resume_needed", false) && !running && !starting

    /**
     * commit writes synchronously and returns whether the write succeeded; stop and GatewayService
     * check that Boolean.
     */
    fun remember(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean("resume_needed", value).commit()

    fun requestStart(context: Context) {
        // Ignores repeated requests while a start or stop is in progress.
        if (running || starting || stopping) return
        starting = true
        message = "Iniciando servicio…"
        publish()

        try {
            // startForegroundService can throw when the platform refuses the start; failed then
            // clears starting.
            context.startForegroundService(Intent(context, GatewayService::class.java))
        } catch (_: Exception) {
            failed("Android no permitió iniciar. Abre la app y vuelve a pulsar INICIAR.")
        }
    }

    fun active() {
        running = true
        starting = false
        message = "Heartbeat y polling activos · consulta el estado de envío SMS"
        LocalLogs.add("Servicio foreground iniciado")
        publish()
    }

    fun failed(text: String) {
        running = false
        starting = false
        message = text
        LocalLogs.add("Servicio no iniciado")
        publish()
    }

    fun stopping() {
        stopping = true
        message = "Deteniendo y reportando STOPPED…"
        publish()
    }

    fun destroyed() {
        running = false
        starting = false
        stopping = false
        // Only the stop and start messages are replaced; a failure text set earlier stays visible
        // after destroy.
        if (message == "Deteniendo y reportando STOPPED…" || message == "Iniciando servicio…") {
            message = "Gateway detenido"
        }
        publish()
    }

    fun stop(context: Context) {
        // The flag is saved first. If saving fails, the service is left running, so the stored
        // flag still matches its state and no reminder appears after a reboot for a gateway that
        // was stopped.
        if (!remember(context, false)) {
            message = "No se pudo guardar la detención; vuelve a intentarlo."
            publish()
            return
        }
        val service = GatewayService.current
        if (service == null) {
            context.stopService(Intent(context, GatewayService::class.java))
            // No live instance to report back, so reset the state here.
            destroyed()
        } else {
            // The live service closes its workers and then calls stopSelf; its onDestroy resets
            // this state.
            service.requestStop(reportStopped = false)
        }
        LocalLogs.add("Detención solicitada por el usuario")
        context.getSystemService(NotificationManager::class.java)
            .cancel(GatewayNotifications.REMINDER_ID)
    }
}
