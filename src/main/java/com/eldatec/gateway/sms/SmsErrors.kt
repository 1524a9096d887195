package com.eldatec.gateway.sms

/**
 * Maps an SMS send result code to a label; -1 is Activity.RESULT_OK, any unlisted code becomes
 * UNKNOWN_FAILURE.
 */
object SmsErrors {
    fun name(result: Int): String = when (result) {
        -1 -> "SENT"
        1 -> "GENERIC_FAILURE"
        2 -> "RADIO_OFF"
        3 -> "INVALID_ARGUMENT"
        4 -> "NO_SERVICE"
        5 -> "LIMIT_EXCEEDED"
        11 -> "INVALID_ARGUMENT"
        12 -> "INVALID_STATE"
        13 -> "NO_MEMORY"
        15 -> "SYSTEM_ERROR"
        16 -> "MODEM_ERROR"
        17 -> "NETWORK_ERROR"
        else -> "UNKNOWN_FAILURE"
    }
}
