package com.eldatec.gateway.data

/** Credencial de un dispositivo vinculado, junto al servidor y el UUID con que se obtuvo. */
data class DeviceSession(val deviceId: Long, val token: String, val server: String, val uuid: String)
