/*
 * Turns the integer result code from an SMS send broadcast into a short text label for job results
 * and logs.
 */
package com.eldatec.gateway.sms

import android.app.Activity
import android.telephony.SmsManager

/**
 * Maps an SMS send result code to a label; any unlisted code becomes UNKNOWN_FAILURE.
 */
object SmsErrors {
    fun name(result: Int): String = when (result) {
        // Activity.RESULT_OK is the only code mapped to SENT, and every other listed code is a
        // failure.
        Activity.RESULT_OK -> "SENT"
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "GENERIC_FAILURE"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "RADIO_OFF"
        // Both this code and RESULT_INVALID_ARGUMENTS yield INVALID_ARGUMENT, so the label alone
        // cannot tell them apart. SmsSentReceiver stores the raw code next to it for that reason.
        SmsManager.RESULT_ERROR_NULL_PDU -> "INVALID_ARGUMENT"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "NO_SERVICE"
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "LIMIT_EXCEEDED"
        SmsManager.RESULT_INVALID_ARGUMENTS -> "INVALID_ARGUMENT"
        SmsManager.RESULT_INVALID_STATE -> "INVALID_STATE"
        SmsManager.RESULT_NO_MEMORY -> "NO_MEMORY"
        SmsManager.RESULT_SYSTEM_ERROR -> "SYSTEM_ERROR"
        SmsManager.RESULT_MODEM_ERROR -> "MODEM_ERROR"
        SmsManager.RESULT_NETWORK_ERROR -> "NETWORK_ERROR"
        else -> "UNKNOWN_FAILURE"
    }
}
