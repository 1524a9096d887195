package com.eldatec.gateway.data

import android.content.Context
import android.os.Build
import java.util.UUID

class GatewaySettings(context: Context) {
    private val prefs = context.getSharedPreferences("gateway_settings", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = prefs.getString("server_url", "") ?: ""
        set(value) { prefs.edit().putString("server_url", value).commit() }

    /** Made once on first use and kept, so the server recognises this phone when it pairs again. */
    val deviceUuid: String
        get() = synchronized(GatewaySettings::class.java) {
            prefs.getString("device_uuid", null) ?: UUID.randomUUID().toString()
                .also { prefs.edit().putString("device_uuid", it).commit() }
        }

    val deviceName: String get() = Build.MODEL

    /** Off until the user turns on "Envío de SMS" on the config screen. */
    var sendingEnabled: Boolean
        get() = prefs.getBoolean("sending_enabled", false)
        set(value) { prefs.edit().putBoolean("sending_enabled", value).commit() }
}
