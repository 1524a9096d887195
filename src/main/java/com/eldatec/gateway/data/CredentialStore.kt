package com.eldatec.gateway.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Sesión del dispositivo en preferencias privadas de la app. Every write uses commit() and throws
 * when it fails, so the pairing reports a storage failure.
 */
class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("gateway_credentials", Context.MODE_PRIVATE)

    fun prepare() = write { putBoolean("pending", true) }

    fun save(session: DeviceSession) = write {
        putLong("device_id", session.deviceId)
        putString("token", session.token)
        putString("server", session.server)
        putString("uuid", session.uuid)
        putBoolean("pending", false)
    }

    fun load(): DeviceSession? {
        val token = prefs.getString("token", null) ?: return null
        return DeviceSession(prefs.getLong("device_id", 0), token,
            prefs.getString("server", null)!!, prefs.getString("uuid", null)!!)
    }

    fun hasSession() = prefs.contains("token")

    fun pending() = prefs.getBoolean("pending", false)

    fun clearPending() = write { putBoolean("pending", false) }

    private fun write(change: SharedPreferences.Editor.() -> Unit) {
        check(prefs.edit().apply(change).commit()) { "Credential write failed" }
    }
}
