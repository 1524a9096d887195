package com.eldatec.gateway.data

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Registro local que muestra la pantalla de registros: the newest 200 lines, newest first. */
object LocalLogs {
    private val entries = ArrayDeque<String>()
    private var file: File? = null

    @Synchronized
    fun initialize(context: Context) {
        val target = File(context.applicationContext.filesDir, "gateway_logs.txt")
        if (target == file) return
        // Lines added before initialize stay in front of the stored ones.
        if (target.exists()) entries.addAll(target.readLines())
        file = target
        save()
    }

    @Synchronized
    fun add(text: String) {
        val time = SimpleDateFormat("dd/MM HH:mm:ss", Locale.US).format(Date())
        entries.addFirst("$time · ${text.replace('\n', ' ')}")
        save()
    }

    @Synchronized
    fun entries(): List<String> = entries.toList()

    private fun save() {
        while (entries.size > 200) entries.removeLast()
        file?.writeText(entries.joinToString("\n"))
    }
}
