/*
 * Turns a failed pairing into one Spanish sentence for the user and the local log. Server errors
 * are mapped from status and error code and end with a tag giving both; other exceptions are
 * mapped first by the phase they happened in, then by type.
 */
package com.eldatec.gateway.data

import com.eldatec.gateway.network.ApiFailure
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Diagnóstico legible de una vinculación fallida. */
object PairingFailure {
    fun describe(error: Exception, phase: String): String {
        if (error is ApiFailure) {
            val reason = when {
                // Status ranges are checked before the server's error codes, so a 5xx reply carrying
                // a known code still reports a server failure.
                error.http in 300..399 ->
                    "El servidor redirige la petición. La API debe responder directamente en /api/register.php."
                error.http == 404 ->
                    "No se encontró la ruta de vinculación /api/register.php."
                // This is the code raised by PairingController when registration returns an
                // unusable id or token; it comes before 5xx, since that failure carries 502.
                error.code == "INVALID_RESPONSE" ->
                    "El servidor devolvió una respuesta que no es JSON válido o no contiene las credenciales esperadas."
                error.http >= 500 ->
                    "El servidor falló al procesar la vinculación. Revisa el registro de errores PHP del hosting."
                // A 4xx reply with a recognised code is described by the code; the 429 text is
                // used only when none of the codes above match.
                error.code == "PAIR_CODE_INVALID_OR_EXPIRED" ->
                    "El código es incorrecto, venció o ya fue utilizado."
                error.code == "DEVICE_LIMIT_REACHED" ->
                    "La cuenta alcanzó su límite de dispositivos."
                error.code.startsWith("SUBSCRIPTION_") ->
                    "La suscripción no permite vincular en este momento."
                error.code.startsWith("ACCOUNT_") ->
                    "La cuenta no permite vincular en este momento."
                error.http == 429 -> "Demasiados intentos. Espera unos minutos."
                else -> "El servidor rechazó la vinculación."
            }
            // Codes outside 1 to 64 uppercase letters, digits or underscores are shown as
            // HTTP_ERROR, so a 500 carrying "db error" ends with "(HTTP 500 · HTTP_ERROR)".
            val code = if (Regex("[A-Z0-9_]{1,64}").matches(error.code)) {
                error.code
            } else {
                "HTTP_ERROR"
            }
            return "$reason (HTTP ${error.http} · $code)"
        }

        // During the storage phase every non-server exception is reported as a storage failure,
        // whatever its type, so an IOException from saving is not described as a dropped
        // connection.
        if (phase == "almacenamiento") {
            return "No se pudo preparar o guardar la vinculación en el almacenamiento seguro del teléfono."
        }
        // The specific network exceptions are all IOException subclasses, so they must precede the
        // IOException branch; a JSONException from a reply missing device_id or device_token falls
        // to the last branch.
        return when (error) {
            is SSLException ->
                "No se pudo validar la conexión HTTPS (TLS). Comprueba fecha y hora del teléfono y el certificado del hosting."
            is UnknownHostException ->
                "No se pudo resolver el dominio del servidor (DNS). Comprueba la conexión del teléfono."
            is SocketTimeoutException ->
                "El servidor no respondió dentro del tiempo disponible."
            is ConnectException ->
                "No se pudo establecer la conexión con el servidor."
            is IOException ->
                "La conexión se interrumpió antes de confirmar la vinculación."
            is IllegalArgumentException ->
                "La dirección del servidor guardada no es válida."
            else -> "No se pudo procesar la respuesta de vinculación."
        }
    }
}
