package com.calvatec.hotspot

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** A loopback TCP peer that sends back whatever it reads, as the far end of the relays under test. */
class EchoPeer(port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { runCatching { it.getInputStream().copyTo(it.getOutputStream()) } } }
            }
        }
    }

    override fun close() = server.close()
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }

fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Connects to a server that starts listening on its own thread, once it listens. */
fun connectWhenListening(port: Int): Socket {
    var socket: Socket? = null
    waitUntil { socket = runCatching { Socket("127.0.0.1", port) }.getOrNull(); socket != null }
    return socket!!.apply { soTimeout = 10_000 }
}

/** Writes [text] and reads back as many bytes as it wrote. */
fun Socket.roundTrip(text: String): String {
    getOutputStream().write(text.toByteArray())
    return String(getInputStream().readNBytes(text.length))
}
