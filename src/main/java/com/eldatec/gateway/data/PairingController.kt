/*
 * Holds the process-wide pairing state and runs registration and connection checks one at a time
 * on a single background thread. initialize creates the credential store and settings and derives
 * a first state from them, so it must run before pair or refresh, which use those lateinit fields.
 * pair checks the code, registers with the server, saves the session, then checks the device;
 * refresh checks an already saved session again. Later changes go through publish, which replaces
 * the volatile state and delivers it to the listeners on the main thread. begin sets busy, so a
 * second pair or refresh is ignored until the running one publishes busy as false.
 */
package com.eldatec.gateway.data

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.eldatec.gateway.network.ApiFailure
import com.eldatec.gateway.network.GatewayApi
import com.eldatec.gateway.service.GatewaySync
import com.eldatec.gateway.sms.SimInventory
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Estado y transacciones de vinculación. Las operaciones se ejecutan en serie
 * y el estado se conserva fuera de la Activity.
 */
object PairingController {
    private val api = GatewayApi()
    /**
     * A single thread runs queued work in submission order, so storage and network steps of two
     * operations never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * LinkedHashSet keeps registration order and ignores a listener added twice; it is only
     * touched under the object's lock.
     */
    private val listeners = LinkedHashSet<(PairingState) -> Unit>()

    @Volatile
    var state: PairingState = PairingState()
        private set

    private lateinit var store: CredentialStore
    private lateinit var settings: GatewaySettings

    @Synchronized
    fun initialize(context: Context) {
        // Later calls return at once, so the store and settings are built once per process from
        // the application context rather than the caller's.
        if (::store.isInitialized) return
        store = CredentialStore(context.applicationContext)
        settings = GatewaySettings(context.applicationContext)
        // A load that throws counts as not linked instead of aborting initialization.
        val credential = try { store.load() != null } catch (_: Exception) { false }
        val pending = store.pending()
        state = PairingState(
            linked = credential,
            pending = pending,
            status = if (store.pending()) "Vinculación sin confirmar" else
                if (store.hasSession()) "Vinculado · sin comprobar" else "Sin vincular"
        )
    }

    @Synchronized
    fun observe(listener: (PairingState) -> Unit) { listeners.add(listener) }

    @Synchronized
    fun remove(listener: (PairingState) -> Unit) { listeners.remove(listener) }

    @Synchronized
    private fun publish(next: PairingState) {
        state = next
        // The listener set is copied under the lock, so observe or remove during dispatch do not
        // change this round, and each listener gets the state current when the post runs, which
        // may already be newer than next.
        handler.post { synchronized(this) { listeners.toList() }.forEach { it(state) } }
    }

    @Synchronized
    private fun begin(): Boolean {
        // Being synchronized, two callers cannot both see busy as false; a refused call returns
        // false without publishing anything.
        if (state.busy) return false
        publish(state.copy(busy = true, message = ""))
        return true
    }

    fun pair(code: String) {
        // Only exactly six ASCII digits pass, so "12345" or "1234567" just publish a message and
        // leave busy as it was.
        if (!Regex("[0-9]{6}").matches(code)) {
            publish(state.copy(message = "Ingresa el código de 6 dígitos generado en la web."))
            return
        }
        if (!begin()) return
        // Server URL and UUID are read on the calling thread before the task is queued.
        val server = settings.serverUrl
        val uuid = settings.deviceUuid
        executor.execute {
            // phase tells PairingFailure whether a non-server exception came from storage or from
            // the network; it switches to "conexión" just before the request and back before
            // saving.
            var phase = "almacenamiento"
            try {
                store.prepare()
                val payload = JSONObject()
                    .put("pair_code", code)
                    .put("device_uuid", uuid)
                    .put("brand", metadata(Build.BRAND, 80))
                    .put("manufacturer", metadata(Build.MANUFACTURER, 80))
                    .put("model", metadata(Build.MODEL, 100))
                    .put("android_version", metadata(Build.VERSION.RELEASE, 30))
                    .put("app_version", "1.0.9")
                phase = "conexión"
                val response = api.register(server, payload)
                val session = DeviceSession(response.getLong("device_id"),
                    response.getString("device_token"), server, uuid)
                // A zero or negative id, or a token that is not 64 lowercase hex characters,
                // becomes a 502 INVALID_RESPONSE, so nothing is saved.
                if (session.deviceId <= 0 || !Regex("[a-f0-9]{64}").matches(session.token)) {
                    throw ApiFailure(502, "INVALID_RESPONSE")
                }
                phase = "almacenamiento"
                store.save(session)
                GatewaySync.reset()
                LocalLogs.add("Vinculación guardada de forma segura")
                // A fresh state rather than a copy drops stale fields; busy stays true until the
                // device check finishes.
                publish(PairingState(linked = true, busy = true,
                    status = "Vinculado · sin comprobar",
                    message = "Dispositivo vinculado. Comprobando servidor…",
                    deviceId = session.deviceId))
                // A failed check after saving does not reach the outer catch, so the pairing is
                // kept and only busy is cleared.
                try {
                    checkedDevice(session, "Dispositivo vinculado correctamente.")
                } catch (_: Exception) {
                    publish(state.copy(busy = false, status = "Vinculado · sin conexión",
                        message = "La vinculación está guardada. Pulsa ACTUALIZAR " +
                            "para comprobar la conexión."))
                }
            } catch (error: Exception) {
                // For these rejections store.clearPending() is called; for 5xx, timeouts and other
                // failures the pending flag is left as the store reports it.
                if (error is ApiFailure &&
                    error.http in listOf(400, 401, 403, 409, 422, 429)) {
                    try { store.clearPending() } catch (_: Exception) {}
                }
                val detail = PairingFailure.describe(error, phase)
                LocalLogs.add("Vinculación no completada: $detail")
                // linked, pending and status are re-read from the store, as in initialize, so the
                // state reflects whatever was saved before the failure.
                publish(state.copy(linked = store.hasSession(), pending = store.pending(),
                    busy = false,
                    status = if (store.pending()) "Vinculación sin confirmar" else
                        if (store.hasSession()) "Vinculado · sin comprobar" else
                            "Sin vincular",
                    message = if (store.pending())
                        "$detail\nLa vinculación no está confirmada. Cuando se resuelva " +
                            "el error, usa un código nuevo; si el servidor alcanzó a " +
                            "registrarlo, recuperará el mismo dispositivo."
                    else detail))
            }
        }
    }

    fun refresh() {
        // Returns silently when unlinked, awaiting confirmation or already busy.
        if (!state.linked || state.pending || !begin()) return
        executor.execute {
            try {
                val session = store.load() ?: throw IllegalStateException()
                // A session saved under a different device UUID than the current settings counts
                // as a failed check.
                if (session.uuid != settings.deviceUuid) error("Check failed.")
                checkedDevice(session, "Conexión comprobada.")
            } catch (error: Exception) {
                LocalLogs.add("No se pudo comprobar el servidor")
                // Only a 401 reads as a rejected credential; every other failure reads as no
                // connection, and the saved session is not cleared.
                publish(state.copy(busy = false,
                    status = if (error is ApiFailure && error.http == 401)
                        "Credencial rechazada" else "Sin conexión",
                    message = if (error is ApiFailure) friendly(error) else
                        "No se pudo comprobar la conexión o leer las credenciales. " +
                            "Puedes volver a vincular con un código nuevo."))
            }
        }
    }

    private fun checkedDevice(session: DeviceSession, message: String) {
        val device = api.device(session).getJSONObject("device")
        // The reply must describe the session's own device id, otherwise the check fails with
        // IllegalStateException.
        if (device.getLong("id") != session.deviceId) error("Check failed.")
        val sims = device.optJSONArray("sims")
        val summaries = mutableListOf<SimInventory.SimSummary>()
        if (sims != null) {
            // At most 16 SIM entries are summarised; a missing "sims" array gives an empty list.
            for (index in 0 until minOf(16, sims.length())) {
                summaries.add(SimInventory.summary(sims.getJSONObject(index)))
            }
        }
        LocalLogs.add("Conexión autenticada comprobada")
        // Success publishes a fresh state with busy false, the server's name or the local setting
        // as fallback, and mode ACTIVE when none is sent.
        publish(PairingState(linked = true, status = "Conectado",
            message = message, deviceId = session.deviceId,
            deviceName = device.optString("name", settings.deviceName),
            lastCheckedAt = System.currentTimeMillis(),
            operationMode = device.optString("operation_mode", "ACTIVE"),
            sims = summaries))
    }

    /**
     * Control characters are removed before cutting to max, so "Pixel\n7" becomes "Pixel7"; an
     * empty or blank result becomes "Unknown".
     */
    private fun metadata(value: String, max: Int): String =
        buildString {
            for (char in value) if (!Character.isISOControl(char)) append(char)
        }.take(max).ifBlank { "Unknown" }

    /**
     * Used by refresh only. PAIR_CODE_INVALID_OR_EXPIRED is tested first, so that code wins even
     * when the status is 401.
     */
    private fun friendly(error: Exception): String = when (error) {
        is ApiFailure -> when {
            error.code == "PAIR_CODE_INVALID_OR_EXPIRED" ->
                "Código incorrecto, vencido o ya utilizado. Genera uno nuevo en la web."
            error.http == 401 ->
                "El servidor rechazó la credencial. Vuelve a vincular con un código nuevo."
            error.code == "DEVICE_ALREADY_REGISTERED" ->
                "Actualiza register.php en el hosting con los archivos de la Fase 10 para recuperar este dispositivo."
            error.http == 429 -> "Demasiados intentos. Espera unos minutos antes de volver a intentar."
            error.http in listOf(400, 422) ->
                "El servidor rechazó los datos. Comprueba el código y la configuración."
            else -> "No se pudo completar la solicitud al servidor. Comprueba la conexión y la URL HTTPS."
        }
        else -> "No se pudo acceder al servidor o al almacenamiento seguro. " +
            "Comprueba la conexión y vuelve a intentar."
    }
}
