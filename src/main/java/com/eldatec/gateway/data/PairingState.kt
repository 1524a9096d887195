/*
 * Holds one immutable snapshot of pairing: link, pending and busy flags, status text, message,
 * device identity, last check time, mode and SIM summaries.
 */
package com.eldatec.gateway.data

import com.eldatec.gateway.sms.SimInventory

data class PairingState(
    val linked: Boolean = false,
    val pending: Boolean = false,
    val busy: Boolean = false,
    val status: String = "Sin vincular",
    val message: String = "",
    val deviceId: Long? = null,
    val deviceName: String? = null,
    val lastCheckedAt: Long? = null,
    val operationMode: String? = null,
    val sims: List<SimInventory.SimSummary> = emptyList(),
)
