/*
 * Sends JSON requests to a gateway server and returns the parsed reply. Each public method picks
 * an endpoint path and, except registration, attaches the session token. All of them go through
 * one private routine. It checks the base URL, sends GET without a payload or POST with one, and
 * reads a size-limited body. A non-2xx status, an unparseable body or a missing success flag
 * becomes an ApiFailure.
 */
package com.eldatec.gateway.network

import com.eldatec.gateway.data.DeviceSession
import com.eldatec.gateway.data.GatewayEndpoint
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class GatewayApi {
    /**
     * Registration is the only call made without a token, taking the server directly instead of
     * from a session.
     */
    fun register(server: String, payload: JSONObject) =
        request(server, "register.php", payload, null)

    /**
     * Passing no payload makes this, poll and jobs GET requests; the rest are POSTs.
     */
    fun device(session: DeviceSession) =
        request(session.server, "device.php", null, session.token)

    fun heartbeat(session: DeviceSession, payload: JSONObject) =
        request(session.server, "heartbeat.php", payload, session.token)

    fun poll(session: DeviceSession) =
        request(session.server, "poll.php", null, session.token)

    fun jobs(session: DeviceSession) =
        request(session.server, "jobs.php", null, session.token)

    fun inbox(session: DeviceSession, payload: JSONObject) =
        request(session.server, "inbox.php", payload, session.token)

    fun result(session: DeviceSession, payload: JSONObject) =
        request(session.server, "result.php", payload, session.token)

    fun attempt(session: DeviceSession, payload: JSONObject) =
        request(session.server, "attempt.php", payload, session.token)

    private fun request(
        server: String,
        path: String,
        payload: JSONObject?,
        token: String?,
    ): JSONObject {
        val base = URI(GatewayEndpoint.api(server))
        // Only plain HTTPS base URLs on the default port are accepted
        require(
            base.scheme == "https" &&
                !base.host.isNullOrBlank() &&
                base.userInfo == null &&
                base.query == null &&
                base.fragment == null &&
                base.port in listOf(-1, 443) &&
                server.endsWith('/')
        )
        val url = base.resolve(path).toURL()
        val connection = url.openConnection() as HttpsURLConnection
        // Redirects are not followed, so a 3xx reply reads the error stream and ends in
        // ApiFailure.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.requestMethod = if (payload == null) "GET" else "POST"
        connection.setRequestProperty("Accept", "application/json")
        token?.let {
            // The token must be exactly 64 lowercase hex characters, or IllegalArgumentException
            // is thrown before anything is sent.
            require(it.matches(Regex("[a-f0-9]{64}")))
            connection.setRequestProperty("Authorization", "Bearer $it")
        }
        try {
            payload?.let {
                val body = it.toString().toByteArray(StandardCharsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The exact body length is declared up front, matching the bytes written next.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { output -> output.write(body) }
            }
            val status = connection.responseCode
            // The error stream can be null, leaving output empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val output = ByteArrayOutputStream()
            stream?.use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Responses larger than 64 KiB are rejected
                    if (output.size() + count > 65_536) {
                        throw ApiFailure(502, "INVALID_RESPONSE")
                    }
                    output.write(buffer, 0, count)
                }
            }
            val json = try {
                // An empty body fails parsing here and keeps the real status.
                JSONObject(output.toString(StandardCharsets.UTF_8.name()))
            } catch (_: Exception) {
                throw ApiFailure(status, "INVALID_RESPONSE")
            }
            // A 2xx reply still fails when success is absent or false.
            if (status !in 200..299 || !json.optBoolean("success", false)) {
                // The server's code is kept only if it is 1 to 64 uppercase letters, digits or
                // underscores; otherwise it becomes HTTP_ERROR.
                val safeCode = json.optString("error", "HTTP_ERROR")
                    .takeIf { it.matches(Regex("[A-Z0-9_]{1,64}")) }
                    ?: "HTTP_ERROR"
                throw ApiFailure(status, safeCode)
            }
            return json
        } finally {
            // Runs on success and on every exception raised inside the try.
            connection.disconnect()
        }
    }
}
