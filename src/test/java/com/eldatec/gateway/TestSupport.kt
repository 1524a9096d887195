package com.eldatec.gateway

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.eldatec.gateway.data.CredentialStore
import com.eldatec.gateway.data.PairingController
import com.eldatec.gateway.data.PairingState
import com.eldatec.gateway.network.GatewayApi
import com.eldatec.gateway.service.GatewayRuntime
import com.eldatec.gateway.service.GatewayService
import com.eldatec.gateway.service.GatewaySync
import com.eldatec.gateway.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.net.Socket
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** The stand-in server of stubs/, started when nothing answers on port 443, and what the tests share. */
object Stub {
    /**
     * Ends in a slash because paths are appended straight to it.
     */
    const val URL = "https://localhost/"

    init {
        // A server already answering on 443 is reused, and only otherwise is the script started.
        if (!answers()) {
            val process = ProcessBuilder("python3", "stubs/gateway_server.py").inheritIO().start()
            // Kills the started server when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            // Polls up to 100 × 100 ms = 10 s; if the server is still silent, later calls fail on
            // connect.
            repeat(100) { if (!answers()) Thread.sleep(100) }
        }
    }

    /**
     * Any accepted connection counts as answering, and any exception counts as not.
     */
    private fun answers() = try { Socket("localhost", 443).close(); true } catch (_: Exception) { false }

    fun call(path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(URL + path).openConnection() as HttpsURLConnection
        if (body != null) {
            // Setting doOutput makes the request a POST; with no body it stays a GET.
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // inputStream throws on an error status, so a failed stub call ends the test.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    fun code(): String = call("stub/pair-code", JSONObject()).getString("pair_code")

    fun message(id: Long): JSONObject {
        val messages = call("stub/state").getJSONArray("messages")
        // first throws when no message has that id.
        return (0 until messages.length()).map { messages.getJSONObject(it) }.first { it.getLong("id") == id }
    }
}

/** Android keeps no object between app starts; these singletons outlive a Robolectric test, so each test begins anew. */
fun freshApp() {
    // The fields are set by name through reflection, so renaming one in those objects breaks this
    // with NoSuchFieldException.
    for ((owner, field, value) in listOf(
        Triple(PairingController::class.java, "store", null), Triple(PairingController::class.java, "state", PairingState()),
        Triple(GatewayRuntime::class.java, "running", false), Triple(GatewayRuntime::class.java, "starting", false),
        Triple(GatewayRuntime::class.java, "stopping", false), Triple(GatewayRuntime::class.java, "message", ""))) {
        // The fields are static on the Kotlin objects, hence the null owner.
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
    }
    GatewaySync.reset()
}

fun waitUntil(seconds: Int = 15, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        // The main looper is idled each round so posted UI updates run before the condition is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    // Fails rather than returning, so a test never goes on with the condition unmet.
    fail("condition not met in $seconds s")
}

/**
 * Depth-first order, with each parent before its children.
 */
fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

fun texts(activity: Activity) = views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

fun screenText(activity: Activity) = texts(activity).joinToString("\n")

/** Clicks the text's nearest clickable view, as a finger would. */
fun click(activity: Activity, label: String) {
    // The label must match exactly; first throws when it is not on screen.
    val view = views(activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == label }
    // The label may be a plain TextView inside a clickable row, so the click goes to the nearest
    // clickable ancestor.
    generateSequence<View>(view) { it.parent as? View }.first { it.isClickable }.performClick()
    // Runs what the click posted before the caller looks at the screen.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The hint is what identifies the field, so changing a hint breaks every test that types into it.
 */
fun type(activity: Activity, hint: String, value: String) =
    views(activity.window.decorView).filterIsInstance<EditText>().first { it.hint == hint }.setText(value)

/** Opens the app from the launcher and pairs it with the stand-in server through the pair screen. */
fun pairedApp(): ActivityController<MainActivity> {
    freshApp()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    pair(controller.get(), Stub.URL, Stub.code())
    waitUntil { PairingController.state.status == "Conectado" }
    return controller
}

fun pair(activity: Activity, server: String, code: String) {
    type(activity, "https://tu-servidor.com/", server)
    type(activity, "Código de 6 dígitos", code)
    click(activity, "VINCULAR")
}

/** INICIAR GATEWAY, then Android creates the service from the intent that the app sent. */
fun startGateway(activity: Activity): ServiceController<GatewayService> {
    val application = RuntimeEnvironment.getApplication()
    // Only these two are granted, and SEND_SMS stays pending.
    shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE)
    // Subscription 2 in slot 0 matches the subscription_id used by queued messages and the
    // heartbeat.
    shadowOf(application.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
        SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(0).setCarrierName("Movistar")
            .setNumber("+5491100").buildSubscriptionInfo())
    click(activity, "INICIAR GATEWAY")
    // nextStartedService is the intent the click sent; the service is then created and started
    // with flags 0 and start id 1.
    return Robolectric.buildService(GatewayService::class.java, shadowOf(application).nextStartedService)
        .create().startCommand(0, 1)
}

/** Android destroys the service once it has stopped itself. */
fun destroyWhenStopped(service: ServiceController<GatewayService>) {
    waitUntil { shadowOf(service.get()).isStoppedBySelf }
    service.destroy()
    // Runs what the destroy posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Like waitUntil with no condition: it idles the main looper for the whole time.
 */
fun idleFor(seconds: Int) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/** The device's heartbeat gives the server a SIM; ACTUALIZAR brings it to the app. */
fun serverHoldsASim(activity: Activity) {
    // The heartbeat reports ACTIVE with one SIM, subscription 2 in slot 0.
    GatewayApi().heartbeat(CredentialStore(activity).load()!!, JSONObject().put("status", "ACTIVE").put("sims", JSONArray()
        .put(JSONObject().put("slot", 0).put("subscription_id", 2).put("carrier", "Movistar").put("number", "+5491100"))))
    click(activity, "ACTUALIZAR")
    // This text appears only once the refresh has finished.
    waitUntil { screenText(activity).contains("Conexión comprobada.") }
}
