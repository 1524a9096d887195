package com.eldatec.gateway.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage
import com.eldatec.gateway.data.LocalLogs
import org.json.JSONObject

/** Acuse de entrega de una parte; the workers report it later through DeliveryReporter. */
class SmsDeliveredReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val data = intent.data ?: return
        val callback = data.pathSegments.getOrNull(0) ?: return
        val part = data.pathSegments.getOrNull(1)?.toIntOrNull() ?: return
        val format = intent.getStringExtra("format") ?: return
        val raw = SmsMessage.createFromPdu(intent.getByteArrayExtra("pdu") ?: return, format)?.status ?: return
        val status = DeliveryPolicy.classify(format, raw)
        LocalLogs.initialize(context.applicationContext)
        JobJournal.updateCallback(context.applicationContext, callback, part) { job ->
            if (part !in 0 until job.optInt("parts")) return@updateCallback
            val delivery = job.getJSONArray("delivery")
            // A final status already stored is kept.
            if (delivery.optJSONObject(part)?.optString("status") in
                listOf("DELIVERED", "DELIVERY_FAILED", "DELIVERY_UNKNOWN")) return@updateCallback
            delivery.put(part, JSONObject().put("status", status).put("raw_error_code", raw).put("reported", false))
            LocalLogs.add("SMS #${job.getLong("id")} parte ${part + 1}: $status")
        }
    }

    companion object {
        const val ACTION = "com.eldatec.gateway.SMS_DELIVERED"
    }
}
