package com.eldatec.gateway

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import com.eldatec.gateway.data.DeviceSession
import com.eldatec.gateway.network.GatewayApi
import com.eldatec.gateway.service.GatewayRuntime
import com.eldatec.gateway.sms.DeliveryPolicy
import com.eldatec.gateway.sms.DeliveryReporter
import com.eldatec.gateway.sms.JobJournal
import com.eldatec.gateway.sms.SmsSentReceiver
import com.eldatec.gateway.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SmsTest {
    private val context = RuntimeEnvironment.getApplication()
    // Hand-made PDUs: an SMS-DELIVER from +15551234567 saying "hello", and a status report of status 0.
    private val deliverPdu = bytes("00040B915155214365F7000062212101030000" + "05E8329BFD06")
    private val statusReportPdu = bytes("00062A0B915155214365F76221210103000062212101031000" + "00")

    /**
     * Two hex digits make one byte, e.g. "0A" gives 10; a trailing odd digit is ignored.
     */
    private fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    /**
     * Stops the runtime so a gateway started in one test cannot take the next test's jobs.
     */
    @After
    fun stopWhatRuns() = GatewayRuntime.stop(context)

    /** Paired, "Envío de SMS" switched on in config, the gateway started from home. */
    private fun sendingGateway(): ActivityController<MainActivity> {
        val app = pairedApp()
        click(app.get(), "Ajustes")
        click(app.get(), "Configuración")
        click(app.get(), "Envío de SMS")
        // Back to home, where "INICIAR GATEWAY" is shown.
        app.get().onBackPressed()
        startGateway(app.get())
        return app
    }

    /**
     * Subscription 2 matches the SIM that startGateway makes active.
     */
    private fun queue(text: String) = Stub.call("stub/messages", JSONObject().put("phone", "+5491155")
        .put("message", text).put("subscription_id", 2)).getLong("id")

    /**
     * Null until something has been sent through that subscription's SmsManager.
     */
    private fun sent(subscription: Int = 2) =
        shadowOf(context.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(subscription))
            .lastSentMultipartTextMessageParams

    private fun part(id: Long, index: Int) = Stub.message(id).getJSONArray("parts").getJSONObject(index)

    @Test
    fun aQueuedMessageLeavesInItsPartsThroughTheSimOfItsSubscription() {
        sendingGateway()
        // 200 characters do not fit one SMS, so the text is split into two parts, each with its
        // own sent and delivery intent.
        queue("x".repeat(200))
        waitUntil { sent() != null }
        assertEquals("+5491155", sent().destinationAddress)
        assertEquals(2, sent().parts.size)
        assertEquals(2, sent().sentIntents.size)
        assertEquals(2, sent().deliveryIntents.size)
    }

    @Test
    fun sendResultsReachTheServerAndTheJobIsArchived() {
        sendingGateway()
        val id = queue("x".repeat(200))
        waitUntil { sent() != null }
        // Part 0 succeeds and part 1 fails with no service; once both are in, the job leaves the
        // active journal for the delivery list.
        sent().sentIntents[0].send(context, Activity.RESULT_OK, null)
        sent().sentIntents[1].send(context, SmsManager.RESULT_ERROR_NO_SERVICE, null)
        waitUntil { JobJournal.deliveries(context).length() == 1 }
        assertEquals("SENT", part(id, 0).getString("status"))
        assertEquals("FAILED", part(id, 1).getString("status"))
        assertEquals("NO_SERVICE", part(id, 1).getString("error_code"))
        assertTrue(JobJournal.active(context).isEmpty())
    }

    @Test
    fun aDeliveryReceiptIsReportedAndNamedOnHome() {
        val app = sendingGateway()
        val id = queue("hola")
        waitUntil { sent() != null }
        sent().sentIntents[0].send(context, Activity.RESULT_OK, null)
        // The status report carries status 0 in 3gpp format, which classifies as DELIVERED.
        sent().deliveryIntents[0].send(context, 0, Intent().putExtra("pdu", statusReportPdu).putExtra("format", "3gpp"))
        waitUntil(20) { texts(app.get()).contains("Último evento: SMS #$id DELIVERED") }
        assertEquals("DELIVERED", part(id, 0).getString("status"))
    }

    @Test
    fun anIncomingSmsReachesTheServersInbox() {
        startGateway(pairedApp().get())
        // Delivered as the radio does, with one PDU in the "pdus" array.
        context.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu)).putExtra("format", "3gpp"))
        waitUntil {
            val inbox = Stub.call("stub/state").getJSONArray("inbox")
            (0 until inbox.length()).map { inbox.getJSONObject(it) }
                .any { it.getString("from") == "+15551234567" && it.getString("message") == "hello" }
        }
    }

    @Test
    fun withSendingOffNoJobIsTaken() {
        startGateway(pairedApp().get())
        val id = queue("hola")
        // Only an absence is checked, so the test can only wait a fixed time.
        idleFor(6)
        assertFalse(Stub.message(id).getBoolean("handed"))
        assertNull(sent())
    }

    /**
     * A journal entry in the app's own shape: results and delivery start empty, and parts sets how
     * many result slots exist.
     */
    private fun job(callback: String, parts: Int) = JSONObject().put("id", 7).put("callback", callback)
        .put("parts", parts).put("attempt_token", "t").put("device_id", 1).put("server", Stub.URL).put("uuid", "u")
        .put("phase", "SENDING").put("results", JSONArray()).put("delivery", JSONArray())

    /** As the radio does: the sent PendingIntent fired with its result code. */
    private fun sentCallback(callback: String, part: Int, result: Int) = PendingIntent.getBroadcast(context, 0,
        Intent(SmsSentReceiver.ACTION, Uri.parse("eldatec://sms/$callback/$part"), context, SmsSentReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE).send(context, result, null)

    @Test
    fun aDuplicateSentCallbackIsDroppedAndOneForAnUnknownPartIgnored() {
        JobJournal.add(context, job("c1", 2))
        sentCallback("c1", 0, Activity.RESULT_OK)
        // A second result for part 0 is dropped, so SENT from the first stays.
        sentCallback("c1", 0, SmsManager.RESULT_ERROR_NO_SERVICE)
        // Part 5 lies outside the job's two parts and is ignored, so results keep length 2.
        sentCallback("c1", 5, Activity.RESULT_OK)
        sentCallback("c1", 1, SmsManager.RESULT_ERROR_RADIO_OFF)
        // Callbacks are written in order, so the last one shows that the others were handled.
        waitUntil { !JobJournal.active(context)[0].getJSONArray("results").isNull(1) }
        val results = JobJournal.active(context)[0].getJSONArray("results")
        assertEquals(2, results.length())
        assertEquals("SENT", results.getJSONObject(0).getString("status"))
    }

    @Test
    fun receiptsOfAJobArchivedSevenDaysAgoAreReportedUnknown() {
        val uuid = "week-old-phone"
        // A separate uuid registered with a fresh code gives a session of its own for this test.
        val registered = GatewayApi().register(Stub.URL, JSONObject().put("pair_code", Stub.code()).put("device_uuid", uuid))
        val session = DeviceSession(registered.getLong("device_id"), registered.getString("device_token"), Stub.URL, uuid)
        val id = queue("hola")
        // The attempt token from the server lets the reporter speak for this message.
        val attempt = GatewayApi().attempt(session, JSONObject().put("message_id", id).put("parts", 1))
        JobJournal.add(context, job("old", 1).put("id", id).put("attempt_token", attempt.getString("attempt_token"))
            .put("device_id", session.deviceId).put("uuid", uuid)
            .put("results", JSONArray().put(JSONObject().put("status", "SENT").put("reported", true))))
        JobJournal.archive(context, "old")
        // 8 × 86,400,000 ms = 691,200,000 ms back, past the seven-day limit.
        JobJournal.updateCallback(context, "old", 0) { it.put("archived_at", System.currentTimeMillis() - 8 * 86_400_000L) }
        // Past the limit the receipt is reported as DELIVERY_UNKNOWN and the job leaves the
        // delivery list.
        DeliveryReporter(context, session).flush()
        assertEquals("DELIVERY_UNKNOWN", part(id, 0).getString("status"))
        assertEquals(0, JobJournal.deliveries(context).length())
    }

    @Test
    fun deliveryStatusesFollowTheRangesOfEachFormat() {
        // In 3gpp, 0 and 31 are delivered, 32 pending, 64 failed, and 256 falls outside every
        // range.
        assertEquals(listOf("DELIVERED", "DELIVERED", "PENDING", "DELIVERY_FAILED", "UNKNOWN"),
            listOf(0, 31, 32, 64, 256).map { DeliveryPolicy.classify("3gpp", it) })
        // In 3gpp2 the class sits in the top byte: 2 shl 24 = 33,554,432 is pending, 3 shl 24
        // failed, and -1 unknown.
        assertEquals(listOf("DELIVERED", "UNKNOWN", "PENDING", "DELIVERY_FAILED", "UNKNOWN"),
            listOf(0, 1 shl 24, 2 shl 24, 3 shl 24, -1).map { DeliveryPolicy.classify("3gpp2", it) })
        assertEquals("UNKNOWN", DeliveryPolicy.classify("unknown", 0))
    }
}
