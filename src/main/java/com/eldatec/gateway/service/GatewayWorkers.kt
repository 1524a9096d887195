package com.eldatec.gateway.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import com.eldatec.gateway.data.DeviceSession
import com.eldatec.gateway.data.GatewaySettings
import com.eldatec.gateway.data.LocalLogs
import com.eldatec.gateway.network.ApiFailure
import com.eldatec.gateway.network.GatewayApi
import com.eldatec.gateway.sms.DeliveryReporter
import com.eldatec.gateway.sms.JobJournal
import com.eldatec.gateway.sms.SimInventory
import com.eldatec.gateway.sms.SmsDeliveredReceiver
import com.eldatec.gateway.sms.SmsSentReceiver
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Trabajo del gateway en un solo hilo: a round at once and then every 5 s, a heartbeat every 60 s
 * and at once when the SIMs change.
 */
class GatewayWorkers(
    private val context: Context,
    private val session: DeviceSession,
    private val sims: SimInventory,
    private val onFatal: (String) -> Unit,
) {
    private val api = GatewayApi()
    private val settings = GatewaySettings(context)
    private val reporter = DeliveryReporter(context, session)
    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /** Received SMS wait here until the next round forwards them to inbox.php. */
    private val inbox = ConcurrentLinkedQueue<JSONObject>()
    private var lastHeartbeat = 0L
    @Volatile
    private var closed = false

    private val incoming = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
            val first = parts.firstOrNull() ?: return
            inbox.add(JSONObject()
                .put("from", first.originatingAddress)
                .put("message", parts.joinToString("") { it.messageBody ?: "" })
                .put("received_at", first.timestampMillis)
                .put("subscription_id", intent.getIntExtra("subscription", -1)))
            LocalLogs.add("SMS recibido de ${first.originatingAddress}")
        }
    }

    init {
        context.registerReceiver(incoming, IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION),
            Context.RECEIVER_EXPORTED)
        // Both run on the main thread, so no change is queued after close has shut the executor.
        sims.onChange = { if (!closed) executor.execute { guarded { heartbeat("ACTIVE") } } }
        executor.scheduleWithFixedDelay({ guarded(::round) }, 0, 5, TimeUnit.SECONDS)
    }

    private fun guarded(work: () -> Unit) {
        try {
            work()
        } catch (error: Exception) {
            if (error is ApiFailure && error.http == 401) {
                handler.post {
                    if (!closed) onFatal("El servidor rechazó la credencial. Vuelve a vincular con un código nuevo.")
                }
                return
            }
            // Any other failure is tried again next round.
            val detail = if (error is ApiFailure) "HTTP ${error.http} · ${error.code}" else error.javaClass.simpleName
            LocalLogs.add("Error del gateway: $detail")
            GatewaySync.change { it.copy(lastError = detail) }
        }
    }

    private fun round() {
        if (System.currentTimeMillis() - lastHeartbeat >= 60_000) heartbeat("ACTIVE")
        while (inbox.isNotEmpty()) {
            api.inbox(session, inbox.peek()!!)
            inbox.poll()
        }
        if (settings.sendingEnabled && api.poll(session).optInt("pending") > 0) {
            val jobs = api.jobs(session).getJSONArray("jobs")
            for (index in 0 until jobs.length()) send(jobs.getJSONObject(index))
        }
        for (job in JobJournal.active(context)) report(job)
        reporter.flush()
        GatewaySync.change { it.copy(lastError = "") }
    }

    private fun heartbeat(status: String) {
        val list = JSONArray()
        for (sim in sims.active()) list.put(JSONObject().put("slot", sim.slot)
            .put("subscription_id", sim.subscriptionId).put("carrier", sim.carrier).put("number", sim.number))
        api.heartbeat(session, JSONObject()
            .put("status", status)
            .put("battery", context.getSystemService(BatteryManager::class.java)
                ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            .put("sims", list)
            .put("app_version", "1.0.9")
            .put("sending_enabled", settings.sendingEnabled))
        lastHeartbeat = System.currentTimeMillis()
        GatewaySync.change { it.copy(lastEvent = "Heartbeat $status", lastHeartbeatAt = lastHeartbeat) }
    }

    private fun send(job: JSONObject) {
        val id = job.getLong("id")
        val manager = context.getSystemService(SmsManager::class.java)!!
            .createForSubscriptionId(job.getInt("subscription_id"))
        val parts = manager.divideMessage(job.getString("message"))
        val attempt = api.attempt(session, JSONObject().put("message_id", id).put("parts", parts.size))
        val callback = UUID.randomUUID().toString()
        JobJournal.add(context, JSONObject().put("id", id).put("callback", callback).put("parts", parts.size)
            .put("attempt_token", attempt.getString("attempt_token")).put("device_id", session.deviceId)
            .put("server", session.server).put("uuid", session.uuid).put("phase", "SENDING")
            .put("results", JSONArray()).put("delivery", JSONArray()))
        // The delivery intent stays mutable so that Android can add its pdu and format extras.
        manager.sendMultipartTextMessage(job.getString("phone"), null, parts,
            ArrayList(parts.indices.map { intent(SmsSentReceiver::class.java, SmsSentReceiver.ACTION, callback, it,
                PendingIntent.FLAG_IMMUTABLE) }),
            ArrayList(parts.indices.map { intent(SmsDeliveredReceiver::class.java, SmsDeliveredReceiver.ACTION,
                callback, it, PendingIntent.FLAG_MUTABLE) }))
        LocalLogs.add("SMS #$id enviado en ${parts.size} partes")
        GatewaySync.change { it.copy(lastEvent = "SMS #$id enviado") }
    }

    private fun intent(receiver: Class<*>, action: String, callback: String, part: Int, flags: Int) =
        PendingIntent.getBroadcast(context, 0,
            Intent(action, Uri.parse("eldatec://sms/$callback/$part"), context, receiver), flags)

    /** Sends each recorded part result once; a job whose results are all reported is archived. */
    private fun report(job: JSONObject) {
        val id = job.getLong("id")
        val results = job.getJSONArray("results")
        for (part in 0 until job.getInt("parts")) {
            val result = results.optJSONObject(part) ?: continue
            if (result.optBoolean("reported")) continue
            api.result(session, JSONObject().put("message_id", id)
                .put("attempt_token", job.getString("attempt_token"))
                .put("status", result.getString("status"))
                .put("part_index", part)
                .put("error_code", result.getString("error_code"))
                .put("raw_error_code", result.get("raw_error_code")))
            result.put("reported", true)
            JobJournal.updateCallback(context, job.getString("callback"), part) {
                it.getJSONArray("results").getJSONObject(part).put("reported", true)
            }
            GatewaySync.change { it.copy(lastEvent = "SMS #$id parte ${part + 1}: ${result.getString("status")}") }
        }
        reporter.reportActive(job)
        if ((0 until job.getInt("parts")).all { results.optJSONObject(it)?.optBoolean("reported") == true }) {
            JobJournal.archive(context, job.getString("callback"))
        }
    }

    /** Ends the rounds; the STOPPED heartbeat, when asked for, goes out before done. */
    fun close(reportStopped: Boolean, done: () -> Unit) {
        closed = true
        sims.onChange = {}
        context.unregisterReceiver(incoming)
        executor.execute {
            if (reportStopped) guarded { heartbeat("STOPPED") }
            handler.post { done() }
        }
        executor.shutdown()
    }
}
