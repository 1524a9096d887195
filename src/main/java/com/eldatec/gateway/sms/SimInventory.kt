package com.eldatec.gateway.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import org.json.JSONObject

/** SIMs activas del teléfono; onChange runs when Android reports a SIM change. */
class SimInventory(private val context: Context) {
    data class SimSummary(val slot: Int, val subscriptionId: Int, val carrier: String, val number: String)

    @Volatile
    var onChange: () -> Unit = {}
    private val manager = context.getSystemService(SubscriptionManager::class.java)
    private val listener = object : SubscriptionManager.OnSubscriptionsChangedListener() {
        override fun onSubscriptionsChanged() = onChange()
    }

    init {
        manager?.addOnSubscriptionsChangedListener(listener)
    }

    /** None without READ_PHONE_STATE. */
    @Suppress("DEPRECATION")
    fun active(): List<SimSummary> {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED) return emptyList()
        return manager?.activeSubscriptionInfoList.orEmpty().map {
            SimSummary(it.simSlotIndex, it.subscriptionId, it.carrierName?.toString() ?: "", it.number ?: "")
        }
    }

    fun close() {
        manager?.removeOnSubscriptionsChangedListener(listener)
    }

    companion object {
        fun summary(json: JSONObject) = SimSummary(json.optInt("slot"), json.optInt("subscription_id"),
            json.optString("carrier"), json.optString("number"))
    }
}
