package com.eldatec.gateway

import com.eldatec.gateway.data.CredentialStore
import com.eldatec.gateway.data.PairingController
import com.eldatec.gateway.data.PairingFailure
import com.eldatec.gateway.network.ApiFailure
import com.eldatec.gateway.network.GatewayApi
import com.eldatec.gateway.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import javax.net.ssl.SSLException

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * freshApp clears the shared singletons before the activity is built; its Unit result is
     * discarded by let.
     */
    private fun unpairedApp() = freshApp().let { Robolectric.buildActivity(MainActivity::class.java).setup() }

    @Test
    fun pairsChecksTheServerAndKeepsTheSessionAcrossARestart() {
        var controller = pairedApp()
        // Pairing has stored a session by now, so the device id shown on screen can be read back
        // from it.
        val session = CredentialStore(context).load()!!
        assertTrue(screenText(controller.get()).contains("Conectado\nDispositivo vinculado correctamente."))
        assertTrue(screenText(controller.get()).contains("Dispositivo: ${android.os.Build.BRAND} ${android.os.Build.MODEL} · #${session.deviceId}"))
        serverHoldsASim(controller.get())
        assertTrue(texts(controller.get()).contains("SIM 1 · Movistar · +5491100"))
        // recreate destroys and rebuilds the activity, so "Conectado" must come back from the
        // stored credential without pairing again.
        controller = controller.recreate()
        assertTrue(screenText(controller.get()).startsWith("eldaTec Gateway\nConectado"))
    }

    @Test
    fun aRefreshWithAForgottenTokenReportsTheRejectedCredential() {
        val controller = pairedApp()
        // Pairing the same device again elsewhere gives it a new token; the stored one stops working.
        GatewayApi().register(Stub.URL, JSONObject().put("pair_code", Stub.code())
            .put("device_uuid", CredentialStore(context).load()!!.uuid))
        click(controller.get(), "ACTUALIZAR")
        // The refresh runs off the main thread; the status text is final only once busy clears.
        waitUntil { !PairingController.state.busy }
        assertTrue(screenText(controller.get()).contains("Credencial rechazada\nEl servidor rechazó la credencial."))
    }

    @Test
    fun aFiveDigitCodeOnlyShowsTheControllersMessage() {
        val activity = unpairedApp().get()
        pair(activity, Stub.URL, "12345")
        assertTrue(texts(activity).contains("Ingresa el código de 6 dígitos generado en la web."))
        // A five-digit code is refused before any request, so busy is never set and nothing is
        // left pending.
        assertFalse(PairingController.state.busy)
        assertFalse(CredentialStore(context).pending())
    }

    @Test
    fun aUsedCodeIsRejectedAndLeavesNothingPending() {
        val activity = unpairedApp().get()
        val code = Stub.code()
        // Another device uuid spends the code first, so the server answers this device with 422.
        GatewayApi().register(Stub.URL, JSONObject().put("pair_code", code).put("device_uuid", "another-phone"))
        pair(activity, Stub.URL, code)
        waitUntil { !PairingController.state.busy }
        assertTrue(texts(activity).contains("El código es incorrecto, venció o ya fue utilizado. " +
            "(HTTP 422 · PAIR_CODE_INVALID_OR_EXPIRED)"))
        assertTrue(texts(activity).contains("VINCULAR"))
        assertFalse(CredentialStore(context).pending())
    }

    @Test
    fun aServerWithoutItsLastSlashIsNotValidAndThePairingStaysPending() {
        val activity = unpairedApp().get()
        // The address lacks its final slash, so the pairing cannot be confirmed and stays pending.
        pair(activity, "https://localhost", Stub.code())
        waitUntil { !PairingController.state.busy }
        assertTrue(screenText(activity).contains("La dirección del servidor guardada no es válida.\n" +
            "La vinculación no está confirmada."))
        assertTrue(CredentialStore(context).pending())
        assertEquals("Vinculación sin confirmar", PairingController.state.status)
    }

    @Test
    fun refreshIsSkippedWhileUnlinked() {
        unpairedApp()
        // With no stored session the refresh returns at once and leaves the state untouched.
        PairingController.refresh()
        assertFalse(PairingController.state.busy)
        assertEquals("Sin vincular", PairingController.state.status)
    }

    @Test
    fun failuresAreDescribedByStatusFirstAndShowOnlyCleanCodes() {
        // The 503 status decides the text even though the code names an invalid pair code.
        assertEquals("El servidor falló al procesar la vinculación. Revisa el registro de errores PHP del hosting. " +
            "(HTTP 503 · PAIR_CODE_INVALID_OR_EXPIRED)",
            PairingFailure.describe(ApiFailure(503, "PAIR_CODE_INVALID_OR_EXPIRED"), "conexión"))
        assertEquals("El servidor devolvió una respuesta que no es JSON válido o no contiene las credenciales " +
            "esperadas. (HTTP 502 · INVALID_RESPONSE)", PairingFailure.describe(ApiFailure(502, "INVALID_RESPONSE"), "conexión"))
        assertEquals("La cuenta alcanzó su límite de dispositivos. (HTTP 429 · DEVICE_LIMIT_REACHED)",
            PairingFailure.describe(ApiFailure(429, "DEVICE_LIMIT_REACHED"), "conexión"))
        // A body that is not a clean code, here markup, is shown as HTTP_ERROR rather than as raw
        // text.
        assertEquals("El servidor rechazó la vinculación. (HTTP 400 · HTTP_ERROR)",
            PairingFailure.describe(ApiFailure(400, "<b>oops</b>"), "conexión"))
        // A failure in the storage stage gets the storage message with no HTTP part.
        assertEquals("No se pudo preparar o guardar la vinculación en el almacenamiento seguro del teléfono.",
            PairingFailure.describe(SSLException("x"), "almacenamiento"))
    }
}
