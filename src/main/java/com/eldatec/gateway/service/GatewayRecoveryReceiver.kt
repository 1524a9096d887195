/*
 * After a reboot or an app update, posts the reactivation reminder only when the persisted resume
 * flag is set and a paired session still exists; every other broadcast action is ignored.
 */
package com.eldatec.gateway.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.eldatec.gateway.data.CredentialStore

class GatewayRecoveryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED
            )
        ) return
        if (!GatewayRuntime.needsResume(context) || !CredentialStore(context).hasSession()) return
        GatewayNotifications.reminder(context)
    }
}
