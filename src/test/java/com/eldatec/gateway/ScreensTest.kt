package com.eldatec.gateway

import android.Manifest
import android.widget.Switch
import com.eldatec.gateway.data.GatewaySettings
import com.eldatec.gateway.data.LocalLogs
import com.eldatec.gateway.data.PairingController
import com.eldatec.gateway.service.GatewaySync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun everyScreenOpensFromTheAppsRowsAndBackReturnsHome() {
        val activity = pairedApp().get()
        serverHoldsASim(activity)
        LocalLogs.add("Línea de prueba")
        // Each pair is a row label and a text its screen must end with.
        val screens = listOf("Permisos" to "SEND_SMS: pendiente", "SIMs" to "SIM 1 · Movistar · +5491100",
            "Registros" to "Línea de prueba", "Sistema" to "Versión de la app: 1.0.9", "Configuración" to "Envío de SMS",
            "Vincular con un código nuevo" to "VINCULAR")
        for ((row, shown) in screens) {
            click(activity, "Ajustes")
            click(activity, row)
            // The row is the assertion message, so a failure names the screen that did not open.
            assertTrue(row, texts(activity).any { it.endsWith(shown) })
            // Sending starts off, so one click must turn on both the switch and the stored
            // setting.
            if (row == "Configuración") {
                click(activity, "Envío de SMS")
                assertTrue(views(activity.window.decorView).filterIsInstance<Switch>().single().isChecked)
                assertTrue(GatewaySettings(context).sendingEnabled)
            }
            // Back returns home, so the next row starts from a screen where "Ajustes" is shown.
            activity.onBackPressed()
            assertTrue(screenText(activity).startsWith("eldaTec Gateway\nConectado"))
        }
    }

    @Test
    fun aPendingPairingShowsPairWhateverScreenWasAsked() {
        val activity = pairedApp().get()
        click(activity, "Ajustes")
        click(activity, "Registros")
        // An address without its final slash keeps the new pairing from being confirmed.
        GatewaySettings(context).serverUrl = "https://localhost"
        PairingController.pair(Stub.code())
        waitUntil { PairingController.state.pending && !PairingController.state.busy }
        assertTrue(screenText(activity).startsWith("Vincular dispositivo\nVinculación sin confirmar"))
        activity.onBackPressed()
        // With a pairing pending there is no home to go back to, so back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun permissionsAsksForTheMissingOnesAndShowsThemGranted() {
        val activity = pairedApp().get()
        click(activity, "Ajustes")
        click(activity, "Permisos")
        click(activity, "SOLICITAR PERMISOS")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(context).grantPermissions(*request.requestedPermissions)
        // IntArray(4) is four zeros, PERMISSION_GRANTED for each of the four requested
        // permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(4))
        assertTrue(texts(activity).containsAll(listOf("SEND_SMS: concedido", "POST_NOTIFICATIONS: concedido")))
        assertFalse(views(activity.window.decorView).first { it is android.widget.Button }.isEnabled)
    }

    @Test
    fun aRerenderWhileScrolledDownKeepsThePosition() {
        val activity = pairedApp().get()
        repeat(60) { LocalLogs.add("Línea $it") }
        click(activity, "Ajustes")
        click(activity, "Registros")
        // The content must be taller than 1000 px before it can be scrolled to 600.
        waitUntil { activity.scroll.getChildAt(0).height > 1000 }
        activity.scroll.scrollTo(0, 600)
        // Changing the sync state rerenders the screen that is open.
        GatewaySync.change { it.copy(lastEvent = "otro evento") }
        // restoringScroll clears once the position has been put back after the rerender.
        waitUntil { !activity.restoringScroll }
        assertEquals(600, activity.scroll.scrollY)
    }
}
