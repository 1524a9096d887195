package com.eldatec.gateway.service

/** Lo que la pantalla principal muestra del trabajo del gateway. */
data class SyncState(
    val lastEvent: String = "",
    val lastHeartbeatAt: Long? = null,
    val lastError: String = "",
    val callbacksPending: Int = 0,
    val deliveriesPending: Int = 0,
)
