package com.eldatec.gateway.sms

/**
 * Maps a raw delivery status to a label; any format other than 3gpp or 3gpp2, or a status outside
 * the known ranges, gives UNKNOWN.
 */
object DeliveryPolicy {
    fun classify(format: String, status: Int): String = when (format) {
        "3gpp" -> when (status) { in 0..31 -> "DELIVERED"; in 32..63 -> "PENDING"; in 64..255 -> "DELIVERY_FAILED"; else -> "UNKNOWN" }
        // 3GPP2 carries the error class in bits 24-25 of the status word
        "3gpp2" -> if (status < 0) "UNKNOWN" else when ((status ushr 24) and 3) { 0 -> "DELIVERED"; 2 -> "PENDING"; 3 -> "DELIVERY_FAILED"; else -> "UNKNOWN" }
        else -> "UNKNOWN"
    }
}
