/*
 * Sends final SMS delivery receipts to the gateway server and keeps the local job journal in step.
 * report walks one journal record part by part, posts each final receipt not yet reported, and
 * marks it reported in the journal only if its status is unchanged. reportActive uses it for live
 * jobs with a budget of 32. flush uses it for archived records with one budget of 8, expires old
 * records, removes finished ones and publishes pending counts through GatewaySync. After each
 * journal rewrite the record is read again, since the copy in hand no longer matches the journal.
 */
package com.eldatec.gateway.sms

import android.content.Context

import com.eldatec.gateway.data.DeviceSession
import com.eldatec.gateway.data.LocalLogs
import com.eldatec.gateway.network.GatewayApi
import com.eldatec.gateway.service.GatewaySync

import org.json.JSONObject

class DeliveryReporter(private val context: Context, private val session: DeviceSession) {
    private val api = GatewayApi()
    /**
     * The count of sent receipts is dropped; parts beyond the 32 budget wait for a later call.
     */
    fun reportActive(record: JSONObject) { report(record, false, 32) }
    // Returns how many delivery receipts were sent to the server, at most budget
    private fun report(record: JSONObject, archived: Boolean, budget: Int): Int {
        // A record from another device, server or uuid fails the check and throws, so nothing from
        // it is sent.
        check(record.getLong("device_id") == session.deviceId && record.getString("server") == session.server && record.getString("uuid") == session.uuid)
        val callback = record.getString("callback")
        val delivery = record.optJSONArray("delivery") ?: return 0
        var reported = 0
        for (part in 0 until record.getInt("parts")) {
            if (reported >= budget) break
            val receipt = delivery.optJSONObject(part) ?: continue
            val status = receipt.optString("status")
            // Only final statuses are sent; PENDING or missing statuses wait, and a part already
            // reported is never sent twice.
            if (status !in listOf("DELIVERED", "DELIVERY_FAILED", "DELIVERY_UNKNOWN") || receipt.optBoolean("reported")) continue
            if (!archived) {
                // Active jobs only report delivery once the send result itself was reported
                val result = record.optJSONArray("results")?.optJSONObject(part)
                if (result?.optString("status") != "SENT" || !result.optBoolean("reported")) continue
            }
            val response = api.result(session, JSONObject()
                .put("message_id", record.getLong("id"))
                .put("attempt_token", record.getString("attempt_token"))
                .put("status", status)
                .put("part_index", part)
                .put("error_code", status)
                .put("raw_error_code", receipt.opt("raw_error_code") ?: JSONObject.NULL))
            check(response.getLong("message_id") == record.getLong("id"))
            // The journal may have changed since the record was read, so the part is marked
            // reported only if its status still matches what was sent.
            JobJournal.updateCallback(context, callback, part) {
                val current = it.getJSONArray("delivery").optJSONObject(part)
                if (current?.optString("status") == status) current.put("reported", true)
            }
            LocalLogs.add("SMS #${record.getLong("id")} parte ${part + 1}: $status reportado")
            if (response.optString("status") == "DELIVERED") GatewaySync.change { it.copy(lastEvent = "SMS #${record.getLong("id")} DELIVERED") }
            reported++
        }
        return reported
    }
    fun flush() {
        // One budget is shared by all records: if the first record reports 5 receipts, the next
        // may send at most 3.
        var budget = 8
        val journal = JobJournal.deliveries(context)
        for (callback in journal.keys().asSequence().toList()) {
            if (budget <= 0) break
            val record = journal.getJSONObject(callback)
            // Records archived for seven days or more have their open parts marked as unknown
            val expired = System.currentTimeMillis() - record.optLong("archived_at", System.currentTimeMillis()) >= 604_800_000L
            if (expired) for (part in 0 until record.getInt("parts")) JobJournal.updateCallback(context, callback, part) {
                val delivery = it.getJSONArray("delivery")
                if (delivery.optJSONObject(part)?.optString("status") !in listOf("DELIVERED", "DELIVERY_FAILED", "DELIVERY_UNKNOWN")) delivery.put(part, JSONObject().put("status", "DELIVERY_UNKNOWN").put("raw_error_code", JSONObject.NULL).put("reported", false))
            }
            // Expiry rewrote the journal, so the record is read again; a record that is gone is
            // skipped.
            val current = if (expired) JobJournal.deliveries(context).optJSONObject(callback) ?: continue else record
            val used = report(current, true, budget)
            budget -= used
            val latest = if (used > 0) JobJournal.deliveries(context).optJSONObject(callback) ?: continue else current
            val delivery = latest.getJSONArray("delivery")
            // A record is complete only when every part is final and reported; one open part keeps
            // the whole record in the journal.
            val complete = (0 until latest.getInt("parts")).all { part -> delivery.optJSONObject(part)?.let { it.optString("status") in listOf("DELIVERED", "DELIVERY_FAILED", "DELIVERY_UNKNOWN") && it.optBoolean("reported") } == true }
            if (complete) JobJournal.removeDelivery(context, callback)
        }
        // Counts final receipts still waiting to be sent across the records left after removal.
        var receiptsUnreported = 0
        val refreshed = JobJournal.deliveries(context)
        for (callback in refreshed.keys()) {
            val delivery = refreshed.getJSONObject(callback).getJSONArray("delivery")
            for (part in 0 until delivery.length()) delivery.optJSONObject(part)?.let { if (it.optString("status") in listOf("DELIVERED", "DELIVERY_FAILED", "DELIVERY_UNKNOWN") && !it.optBoolean("reported")) receiptsUnreported++ }
        }
        // callbacksPending is the number of records still in the journal.
        GatewaySync.change { it.copy(callbacksPending = refreshed.length(), deliveriesPending = receiptsUnreported) }
    }
}
