package com.eldatec.gateway.data

/**
 * Defaults describe an unlinked device with no SIMs and no sync yet.
 */
data class PairingState(
    val linked: Boolean = false,
    val pending: Boolean = false,
    val busy: Boolean = false,
    val serverLabel: String = "Sin vincular",
    val message: String = "",
    val id: Long? = null,
    val name: String? = null,
    val lastSync: Long? = null,
    val mode: String? = null,
    val sims: List<String> = emptyList(),
)
