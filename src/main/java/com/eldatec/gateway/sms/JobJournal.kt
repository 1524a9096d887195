package com.eldatec.gateway.sms

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject
import java.io.File

/**
 * Diario de envíos: the active jobs and the archived deliveries, each keyed by its callback, in one
 * JSON file of app-private storage.
 */
object JobJournal {
    private fun file(context: Context) = AtomicFile(File(context.filesDir, "sms_journal.json"))

    private fun read(context: Context): JSONObject {
        val file = file(context)
        val json = if (file.baseFile.exists()) JSONObject(String(file.readFully())) else JSONObject()
        if (!json.has("active")) json.put("active", JSONObject()).put("deliveries", JSONObject())
        return json
    }

    private fun write(context: Context, json: JSONObject) {
        val file = file(context)
        val output = file.startWrite()
        try {
            output.write(json.toString().toByteArray())
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    @Synchronized
    fun add(context: Context, job: JSONObject) {
        val json = read(context)
        json.getJSONObject("active").put(job.getString("callback"), job)
        write(context, json)
    }

    @Synchronized
    fun active(context: Context): List<JSONObject> {
        val active = read(context).getJSONObject("active")
        return active.keys().asSequence().map { active.getJSONObject(it) }.toList()
    }

    /** The job takes phase SENT and waits among the deliveries for its receipts. */
    @Synchronized
    fun archive(context: Context, callback: String) {
        val json = read(context)
        val job = json.getJSONObject("active").remove(callback) as JSONObject
        json.getJSONObject("deliveries").put(callback,
            job.put("phase", "SENT").put("archived_at", System.currentTimeMillis()))
        write(context, json)
    }

    @Synchronized
    fun updateCallback(context: Context, callback: String, part: Int, block: (JSONObject) -> Unit) {
        val json = read(context)
        val job = json.getJSONObject("active").optJSONObject(callback)
            ?: json.getJSONObject("deliveries").optJSONObject(callback) ?: return
        block(job)
        write(context, json)
    }

    @Synchronized
    fun deliveries(context: Context): JSONObject = read(context).getJSONObject("deliveries")

    @Synchronized
    fun removeDelivery(context: Context, callback: String) {
        val json = read(context)
        json.getJSONObject("deliveries").remove(callback)
        write(context, json)
    }
}
