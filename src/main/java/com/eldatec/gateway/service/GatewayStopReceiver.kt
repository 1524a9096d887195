package com.eldatec.gateway.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** DETENER de la notificación del servicio. */
class GatewayStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.eldatec.gateway.STOP_GATEWAY") GatewayRuntime.stop(context)
    }
}
