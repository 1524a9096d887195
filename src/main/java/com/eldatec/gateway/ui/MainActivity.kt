package com.eldatec.gateway.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.eldatec.gateway.data.GatewaySettings
import com.eldatec.gateway.data.LocalLogs
import com.eldatec.gateway.data.PairingController
import com.eldatec.gateway.data.PairingState
import com.eldatec.gateway.service.GatewayRuntime
import com.eldatec.gateway.service.GatewaySync
import java.text.DateFormat
import java.util.Date

class MainActivity : Activity() {
    var renderRevision = 0
    lateinit var scroll: ScrollView
    var restoringScroll = false
    private var scrollTarget = 0
    private var screen = "home"
    private lateinit var content: LinearLayout
    private lateinit var settings: GatewaySettings
    private lateinit var serverField: EditText
    private lateinit var codeField: EditText
    private val pairingListener: (PairingState) -> Unit = { render() }
    private val changeListener: () -> Unit = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocalLogs.initialize(this)
        PairingController.initialize(this)
        settings = GatewaySettings(this)
        screen = savedInstanceState?.getString("screen") ?: "home"
        // The fields live across renders so that a re-render keeps what the user typed.
        serverField = field("https://tu-servidor.com/", InputType.TYPE_TEXT_VARIATION_URI)
            .apply { setText(settings.serverUrl) }
        codeField = field("Código de 6 dígitos", InputType.TYPE_CLASS_NUMBER)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(24))
        }
        scroll = ScrollView(this).apply {
            setBackgroundColor(GatewayColors.background)
            addView(content)
        }
        setContentView(scroll)
        PairingController.observe(pairingListener)
        GatewayRuntime.observe(changeListener)
        GatewaySync.observe(changeListener)
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("screen", screen)
    }

    override fun onDestroy() {
        PairingController.remove(pairingListener)
        GatewayRuntime.remove(changeListener)
        GatewaySync.remove(changeListener)
        super.onDestroy()
    }

    @Deprecated("Back returns home before it leaves the app.")
    override fun onBackPressed() {
        if (atHome()) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        } else {
            show("home")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        render()
    }

    private fun show(next: String) {
        screen = next
        scroll.scrollTo(0, 0)
        render()
    }

    private fun shown(state: PairingState) = ScreenAccess.resolve(state.linked, state.pending, screen)

    private fun atHome() = PairingController.state.let { shown(it) == ScreenAccess.resolve(it.linked, it.pending, "home") }

    private fun render() {
        renderRevision++
        // A render that starts while an earlier one is still restoring keeps that one's target.
        if (!restoringScroll) scrollTarget = scroll.scrollY
        content.removeAllViews()
        val state = PairingController.state
        when (shown(state)) {
            "pair" -> pair(state)
            "settings" -> settingsScreen()
            "permissions" -> permissions()
            "sims" -> sims(state)
            "logs" -> logs()
            "system" -> system()
            "config" -> config(state)
            else -> home(state)
        }
        if (scrollTarget > 0) {
            restoringScroll = true
            content.addOnLayoutChangeListener(ScrollRestoreListener(renderRevision, this, scrollTarget))
        }
    }

    private fun pair(state: PairingState) {
        header("server", "Vincular dispositivo")
        text(state.status, if (state.pending) GatewayColors.yellow else GatewayColors.muted)
        text("Servidor (HTTPS, terminado en /)", GatewayColors.muted)
        add(serverField)
        text("Código generado en la web", GatewayColors.muted)
        add(codeField)
        button("VINCULAR", !state.busy) {
            settings.serverUrl = serverField.text.toString().trim()
            PairingController.pair(codeField.text.toString().trim())
        }
        if (state.message.isNotEmpty()) text(state.message)
    }

    private fun home(state: PairingState) {
        header("home", "eldaTec Gateway")
        text(state.status, if (state.status == "Conectado") GatewayColors.green else GatewayColors.yellow, 18f)
        if (state.message.isNotEmpty()) text(state.message)
        text("Dispositivo: ${state.deviceName ?: settings.deviceName} · #${state.deviceId ?: "—"}")
        text("Última comprobación: ${time(state.lastCheckedAt)}", GatewayColors.muted)
        text("Modo de operación: ${state.operationMode ?: "—"}", GatewayColors.muted)
        simLines(state)
        val runtime = GatewayRuntime
        if (runtime.message.isNotEmpty()) text(runtime.message, GatewayColors.blue)
        if (runtime.running || runtime.starting) {
            button("DETENER", !runtime.stopping) { GatewayRuntime.stop(this) }
        } else {
            button("INICIAR GATEWAY") { GatewayRuntime.requestStart(this) }
        }
        val sync = GatewaySync.state
        text("Último evento: ${sync.lastEvent.ifEmpty { "—" }}")
        text("Último heartbeat: ${time(sync.lastHeartbeatAt)}", GatewayColors.muted)
        text("Callbacks pendientes: ${sync.callbacksPending} · Entregas pendientes: ${sync.deliveriesPending}",
            GatewayColors.muted)
        if (sync.lastError.isNotEmpty()) text("Último error: ${sync.lastError}", GatewayColors.red)
        button("ACTUALIZAR", !state.busy) { PairingController.refresh() }
        row("settings", "Ajustes", "settings")
    }

    private fun settingsScreen() {
        header("settings", "Ajustes")
        row("shield", "Permisos", "permissions")
        row("sim", "SIMs", "sims")
        row("inbox", "Registros", "logs")
        row("phone", "Sistema", "system")
        row("activity", "Configuración", "config")
        row("refresh", "Vincular con un código nuevo", "pair")
    }

    private fun permissions() {
        header("shield", "Permisos")
        val required = required()
        val missing = required.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        for (permission in required) {
            val granted = permission !in missing
            text("${permission.substringAfterLast('.')}: ${if (granted) "concedido" else "pendiente"}",
                if (granted) GatewayColors.green else GatewayColors.red)
        }
        button("SOLICITAR PERMISOS", missing.isNotEmpty()) { requestPermissions(missing.toTypedArray(), 1) }
    }

    private fun required() = listOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_PHONE_STATE) +
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()

    private fun sims(state: PairingState) {
        header("sim", "SIMs")
        simLines(state)
    }

    private fun simLines(state: PairingState) {
        if (state.sims.isEmpty()) text("El servidor no tiene SIMs de este dispositivo.", GatewayColors.muted)
        for (sim in state.sims) text("SIM ${sim.slot + 1} · ${sim.carrier} · ${sim.number.ifEmpty { "sin número" }}")
    }

    private fun logs() {
        header("inbox", "Registros")
        val entries = LocalLogs.entries()
        if (entries.isEmpty()) text("Sin registros.", GatewayColors.muted)
        for (entry in entries) text(entry, GatewayColors.muted, 13f)
    }

    private fun system() {
        header("phone", "Sistema")
        text("UUID: ${settings.deviceUuid}")
        text("Modelo: ${Build.MANUFACTURER} ${Build.MODEL}")
        text("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        text("Versión de la app: 1.0.9")
    }

    private fun config(state: PairingState) {
        header("activity", "Configuración")
        text("Servidor: ${settings.serverUrl}")
        text("Dispositivo: ${state.deviceName ?: settings.deviceName} · #${state.deviceId ?: "—"}")
        add(Switch(this).apply {
            text = "Envío de SMS"
            setTextColor(GatewayColors.text)
            isChecked = settings.sendingEnabled
            setOnCheckedChangeListener { _, checked -> settings.sendingEnabled = checked }
        })
    }

    private fun time(value: Long?) =
        value?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(it)) } ?: "—"

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun add(view: View) {
        content.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
    }

    /** Home has its icon; every other screen has a back arrow to home. */
    private fun header(icon: String, title: String) {
        val home = atHome()
        content.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(GatewayIcon(this@MainActivity, if (home) icon else "back", GatewayColors.purple).apply {
                if (!home) setOnClickListener { show("home") }
            }, LinearLayout.LayoutParams(dp(32), dp(32)))
            addView(TextView(this@MainActivity).apply {
                text = title
                textSize = 22f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(GatewayColors.text)
                setPadding(dp(12), 0, 0, 0)
            })
        })
    }

    private fun text(value: String, color: Int = GatewayColors.text, size: Float = 15f) {
        add(TextView(this).apply {
            text = value
            textSize = size
            setTextColor(color)
        })
    }

    private fun field(hint: String, type: Int) = EditText(this).apply {
        this.hint = hint
        inputType = InputType.TYPE_CLASS_TEXT or type
        setTextColor(GatewayColors.text)
        setHintTextColor(GatewayColors.muted)
        setBackgroundColor(GatewayColors.surfaceSecondary)
        setPadding(dp(12), dp(10), dp(12), dp(10))
    }

    private fun button(label: String, enabled: Boolean = true, action: () -> Unit) {
        add(Button(this).apply {
            text = label
            isEnabled = enabled
            setTextColor(if (enabled) GatewayColors.text else GatewayColors.muted)
            setBackgroundColor(if (enabled) GatewayColors.purple else GatewayColors.border)
            setOnClickListener { action() }
        })
    }

    private fun row(icon: String, label: String, target: String) {
        add(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(GatewayColors.surface)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            addView(GatewayIcon(this@MainActivity, icon, GatewayColors.blue), LinearLayout.LayoutParams(dp(24), dp(24)))
            addView(TextView(this@MainActivity).apply {
                text = label
                textSize = 16f
                setTextColor(GatewayColors.text)
                setPadding(dp(12), 0, 0, 0)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(GatewayIcon(this@MainActivity, "chevron", GatewayColors.muted), LinearLayout.LayoutParams(dp(20), dp(20)))
            setOnClickListener { show(target) }
        })
    }
}
