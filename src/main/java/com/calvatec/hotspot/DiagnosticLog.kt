/*
 * Keeps a bounded, in-memory log of timestamped single-line diagnostic messages for the current
 * session. reset starts a session with build and device lines, add and error append to it, and
 * snapshot joins the lines for reporting. The deque and the shared date formatter are only touched
 * inside synchronized methods. error takes no lock of its own, so its lines can interleave with
 * lines that other threads add.
 */
package com.calvatec.hotspot

import android.os.Build

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DiagnosticLog {
    private const val MAX_LINES = 500
    private const val MAX_TEXT_CHARS = 80_000
    private val clock = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun reset(requireVpn: Boolean) {
        lines.clear()
        add("SESSION build=20260912-0235 requireVpn=$requireVpn")
        add("DEVICE manufacturer=${Build.MANUFACTURER} model=${Build.MODEL} android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}")
    }

    @Synchronized
    fun add(message: String) {
        val safe = message.replace('\n', ' ').replace('\r', ' ').take(2_000)
        lines.addLast("${clock.format(Date())} $safe")
        // Once the deque holds more than 500 entries, the oldest lines are dropped.
        while (lines.size > MAX_LINES) lines.removeFirst()
    }

    fun error(stage: String, error: Throwable) {
        add("ERROR stage=$stage type=${error.javaClass.simpleName} message=${error.message ?: "sin detalle"}")
        error.stackTrace.take(8).forEach { add("  at $it") }
    }

    @Synchronized
    fun snapshot(): String {
        val text = lines.joinToString("\n")
        return if (text.length <= MAX_TEXT_CHARS) text else text.takeLast(MAX_TEXT_CHARS)
    }
}
