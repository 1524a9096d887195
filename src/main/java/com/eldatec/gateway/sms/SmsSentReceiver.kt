/*
 * Records the outcome of each sent SMS part in the job journal when the system broadcasts the send
 * result. The broadcast's data URI carries the callback id and the part index. The result code and
 * an optional radio error are captured on the receiving thread. A single background thread then
 * fills the matching job's results slot and logs it, and the broadcast stays pending until that
 * work ends.
 */
package com.eldatec.gateway.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.eldatec.gateway.data.LocalLogs
import org.json.JSONObject
import java.util.concurrent.Executors

class SmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val data = intent.data ?: return
        // Path segment 0 is the callback id and segment 1 is the zero-based part index. A missing
        // or non-numeric index drops the broadcast.
        val callback = data.pathSegments.getOrNull(0) ?: return
        val part = data.pathSegments.getOrNull(1)?.toIntOrNull() ?: return
        val status = resultCode
        val radioError = if (intent.hasExtra("errorCode"))
            intent.getIntExtra("errorCode", 0) else null
        // goAsync keeps the broadcast alive past onReceive, and the finally block must call finish
        // on every path.
        val pending = goAsync()
        executor.execute {
            try {
                LocalLogs.initialize(context.applicationContext)
                JobJournal.updateCallback(context.applicationContext, callback, part) { job ->
                    if (job.optString("phase") == "SENT") return@updateCallback
                    if (job.optString("callback") != callback ||
                        part !in 0 until job.optInt("parts")) return@updateCallback
                    val results = job.getJSONArray("results")
                    // A slot that is already filled is kept, so a duplicate broadcast for a part
                    // cannot overwrite the first result.
                    if (!results.isNull(part)) return@updateCallback
                    results.put(part, JSONObject()
                        .put("status", if (status == Activity.RESULT_OK) "SENT" else "FAILED")
                        .put("raw_error_code", status)
                        .put("error_code", SmsErrors.name(status))
                        .put("reported", false)
                        .apply { radioError?.let { put("radio_error_code", it) } })
                    LocalLogs.add(
                        "SMS #${job.getLong("id")} parte ${part + 1}: ${SmsErrors.name(status)}",
                    )
                }
            } catch (_: Exception) {
                LocalLogs.add("No se pudo guardar callback SMS; no se reenviará automáticamente")
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION = "com.eldatec.gateway.SMS_SENT"
        /**
         * One thread runs the journal updates one at a time, in the order they were submitted.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }
}
