package com.eldatec.gateway

import android.app.NotificationManager
import android.content.Intent
import com.eldatec.gateway.data.CredentialStore
import com.eldatec.gateway.data.GatewaySettings
import com.eldatec.gateway.network.GatewayApi
import com.eldatec.gateway.service.GatewayNotifications
import com.eldatec.gateway.service.GatewayRuntime
import com.eldatec.gateway.service.GatewayService
import com.eldatec.gateway.ui.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class GatewayRunTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    @After
    fun stopWhatRuns() = GatewayRuntime.stop(context)

    private fun heartbeat(): JSONObject = Stub.call("stub/state").getJSONObject("devices")
        .getJSONObject(CredentialStore(context).load()!!.deviceId.toString()).optJSONObject("heartbeat") ?: JSONObject()

    @Test
    fun startGoesForegroundAndSendsAHeartbeatWithTheSims() {
        val app = pairedApp()
        val service = startGateway(app.get())
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("eldaTec Gateway · activo", notification.extras.getString("android.title"))
        assertTrue(texts(app.get()).contains("Heartbeat y polling activos · consulta el estado de envío SMS"))
        waitUntil { heartbeat().optString("status") == "ACTIVE" }
        val sim = heartbeat().getJSONArray("sims").getJSONObject(0)
        assertEquals(2, sim.getInt("subscription_id"))
        assertEquals("Movistar", sim.getString("carrier"))
    }

    private fun assertStoppedByTheUser(app: ActivityController<MainActivity>, service: android.app.Service) {
        assertTrue(texts(app.get()).contains("Gateway detenido"))
        assertFalse(GatewayRuntime.needsResume(context))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun detenerOnHomeStopsTheGateway() {
        val app = pairedApp()
        val service = startGateway(app.get())
        click(app.get(), "DETENER")
        destroyWhenStopped(service)
        assertStoppedByTheUser(app, service.get())
    }

    @Test
    fun detenerBeforeTheServiceExistsShowsTheGatewayStopped() {
        val app = pairedApp()
        click(app.get(), "INICIAR GATEWAY")
        click(app.get(), "DETENER")
        assertTrue(texts(app.get()).contains("Gateway detenido"))
    }

    @Test
    fun detenerInTheNotificationStopsTheGateway() {
        val app = pairedApp()
        val service = startGateway(app.get())
        shadowOf(service.get()).lastForegroundNotification.actions[0].actionIntent.send()
        destroyWhenStopped(service)
        assertStoppedByTheUser(app, service.get())
    }

    @Test
    fun aTokenThatTheServerForgotStopsTheGateway() {
        val app = pairedApp()
        GatewaySettings(context).sendingEnabled = true
        val service = startGateway(app.get())
        GatewayApi().register(Stub.URL, JSONObject().put("pair_code", Stub.code())
            .put("device_uuid", CredentialStore(context).load()!!.uuid))
        destroyWhenStopped(service)
        assertTrue(texts(app.get()).contains("El servidor rechazó la credencial. Vuelve a vincular con un código nuevo."))
    }

    @Test
    fun aBootAfterARunThatAskedToResumeRemindsTheUser() {
        val service = startGateway(pairedApp().get())
        // Android ends the process without a user stop: the resume flag stays.
        service.destroy()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil { notifications.getNotification(GatewayNotifications.REMINDER_ID) != null }
        assertEquals("Reactivar eldaTec Gateway",
            notifications.getNotification(GatewayNotifications.REMINDER_ID).extras.getString("android.title"))
        GatewayRuntime.stop(context)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil { true }
        assertNull(notifications.getNotification(GatewayNotifications.REMINDER_ID))
    }

    @Test
    fun startingWithoutASessionStopsWithTheServicesMessage() {
        freshApp()
        GatewayRuntime.requestStart(context)
        val service = Robolectric.buildService(GatewayService::class.java, shadowOf(context).nextStartedService)
            .create().startCommand(0, 1)
        waitUntil { shadowOf(service.get()).isStoppedBySelf }
        assertEquals("No se pudo activar. Revisa vinculación, almacenamiento y notificaciones.", GatewayRuntime.message)
    }
}
