/*
 * Relays TCP connections from fixed local ports to configured target hosts and keeps per-bridge
 * and global counters for display. start launches one listener task per bridge on a shared cached
 * thread pool. Each accepted client gets its own task, which connects to the target and copies
 * bytes both ways: target-to-client on another pool task and client-to-target on the handler
 * thread. Every live socket is tracked in openSockets, so stop can close them all, which unblocks
 * pending accepts and reads, and then interrupts the pool.
 */
package com.calvatec.hotspot

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

// Puentes TCP: cada puerto local reenvía el tráfico a un host y puerto destino.
class SshBridgeManager {

    /**
     * targetPort defaults to 22 when a bridge omits it.
     */
    data class BridgeConfig(
        val name: String,
        val listenPort: Int,
        val targetHost: String,
        val targetPort: Int = 22
    )

    /**
     * One instance per bridge, shared by all its handler and relay threads. Atomics and volatile
     * fields let the summaries read them without locking, but values read one after another may
     * come from different moments.
     */
    data class BridgeStats(
        val config: BridgeConfig,
        val attempts: AtomicLong = AtomicLong(0),
        val successes: AtomicLong = AtomicLong(0),
        val active: AtomicLong = AtomicLong(0),
        val uploaded: AtomicLong = AtomicLong(0),
        val downloaded: AtomicLong = AtomicLong(0),
        @Volatile var lastClient: String = "",
        @Volatile var lastError: String = ""
    )

    companion object {
        /**
         * The system property is read once, when the companion is initialized, so changing it
         * later does not affect the bridges.
         */
        val DEFAULT_BRIDGES = listOf(
            BridgeConfig("programmer1", 2201, "10.1.1.53"),
            BridgeConfig("programmer3", 2203, "10.1.3.53"),
            BridgeConfig("programmer6", 2206, "10.1.6.53"),
            BridgeConfig("salpicon", 2260, "10.1.1.60")
        ).map { bridge ->
            // hotspot.bridge.target (host:port) points every bridge at one target instead.
            System.getProperty("hotspot.bridge.target")?.let {
                // Splits at the last colon, so "example:2222" gives host "example" and port 2222.
                // A value with no colon becomes both the host and the port string, and toInt then
                // throws.
                bridge.copy(targetHost = it.substringBeforeLast(':'), targetPort = it.substringAfterLast(':').toInt())
            } ?: bridge
        }
    }

    /**
     * Volatile so listener loops and relay error handling see the value set by stop.
     */
    @Volatile private var running = false
    private val executor = Executors.newCachedThreadPool()
    private val serverSockets = ConcurrentHashMap<Int, ServerSocket>()
    private val openSockets = ConcurrentHashMap.newKeySet<Socket>()
    private val clientsSeen = ConcurrentHashMap.newKeySet<String>()
    /**
     * Keyed by listen port, so two bridges on the same port would share a single entry.
     */
    private val stats = DEFAULT_BRIDGES.associate { it.listenPort to BridgeStats(it) }

    val totalBytesUp = AtomicLong(0)
    val totalBytesDown = AtomicLong(0)
    val connectionAttempts = AtomicLong(0)
    val successfulConnections = AtomicLong(0)
    val activeConnections = AtomicLong(0)

    val totalBytes: Long get() = totalBytesUp.get() + totalBytesDown.get()
    /**
     * Counts distinct client address strings since construction; it never goes down when clients
     * disconnect.
     */
    val clientCount: Int get() = clientsSeen.size

    fun start() {
        if (running) return
        running = true
        DEFAULT_BRIDGES.forEach { bridge ->
            executor.execute { listen(bridge) }
        }
    }

    fun stop() {
        // Returns early on a repeated stop, but still runs while listeners remain registered after
        // running was cleared.
        if (!running && serverSockets.isEmpty()) return
        running = false
        DiagnosticLog.add(
            "SSH-BRIDGES stop clients=$clientCount " +
                "connections=${connectionAttempts.get()} up=${totalBytesUp.get()} " +
                "down=${totalBytesDown.get()}"
        )
        // Closing a server socket makes its blocked accept throw; because running is already
        // false, listen ends without logging it.
        serverSockets.values.forEach { runCatching { it.close() } }
        serverSockets.clear()
        // Closing client and target sockets makes blocked relay reads fail, which ends every
        // connection.
        openSockets.forEach { runCatching { it.close() } }
        openSockets.clear()
        executor.shutdownNow()
    }

    private fun listen(bridge: BridgeConfig) {
        try {
            // Binds on all interfaces with a backlog of 50 pending connections.
            val server = ServerSocket(bridge.listenPort, 50, InetAddress.getByName("0.0.0.0"))
            // Registered so stop can close it; the finally block removes it however the loop ends.
            serverSockets[bridge.listenPort] = server
            DiagnosticLog.add(
                "SSH-BRIDGE listening name=${bridge.name} local=${bridge.listenPort} " +
                    "target=${bridge.targetHost}:${bridge.targetPort}"
            )
            while (running) {
                try {
                    val client = server.accept()
                    // Handing the client to the pool lets the loop return to accept at once.
                    executor.execute { handleClient(bridge, client) }
                } catch (e: Exception) {
                    // A failed accept is logged and the loop keeps going while running is true.
                    if (running) DiagnosticLog.error("ssh-accept name=${bridge.name}", e)
                }
            }
        } catch (e: Exception) {
            if (running) DiagnosticLog.error("ssh-listen name=${bridge.name} port=${bridge.listenPort}", e)
        } finally {
            serverSockets.remove(bridge.listenPort)
        }
    }

    private fun handleClient(bridge: BridgeConfig, client: Socket) {
        // getValue throws if the port is missing; stats is built from the same bridge list, so
        // each bridge has an entry.
        val stat = stats.getValue(bridge.listenPort)
        var target: Socket? = null
        val clientIp = client.inetAddress?.hostAddress ?: "desconocido"
        // Global attempt number, used to tie together the log lines of one connection.
        val id = connectionAttempts.incrementAndGet()
        stat.attempts.incrementAndGet()
        stat.active.incrementAndGet()
        activeConnections.incrementAndGet()
        stat.lastClient = clientIp
        clientsSeen.add(clientIp)
        openSockets.add(client)

        DiagnosticLog.add(
            "SSH-TRAFFIC id=$id bridge=${bridge.name} client=$clientIp " +
                "target=${bridge.targetHost}:${bridge.targetPort}"
        )
        try {
            val connectedTarget = Socket()
            target = connectedTarget
            // Registered before connecting so stop can close it and abort a connect still in
            // progress.
            openSockets.add(connectedTarget)
            // Waits at most 10000 ms; a timeout or refusal goes to the catch block and becomes
            // lastError.
            connectedTarget.connect(
                InetSocketAddress(bridge.targetHost, bridge.targetPort),
                10_000
            )
            connectedTarget.tcpNoDelay = true
            client.tcpNoDelay = true
            successfulConnections.incrementAndGet()
            stat.successes.incrementAndGet()
            stat.lastError = ""
            DiagnosticLog.add(
                "SSH-CONNECTED id=$id bridge=${bridge.name} target=${bridge.targetHost}:${bridge.targetPort} " +
                    "local=${connectedTarget.localAddress?.hostAddress}:${connectedTarget.localPort}"
            )

            // When either direction ends, relay closes both sockets, which makes the other
            // direction's read fail and end too.
            val responseRelay = executor.submit(Runnable {
                relay(connectedTarget.getInputStream(), client.getOutputStream(), connectedTarget, client, stat, false, id)
            })
            relay(client.getInputStream(), connectedTarget.getOutputStream(), client, connectedTarget, stat, true, id)
            // Waits for the download direction so the final counters and close come after both
            // directions; its exceptions are ignored.
            runCatching { responseRelay.get() }
        } catch (e: Exception) {
            // Truncated to 220 characters so the detailed summary stays short.
            stat.lastError = "${e.javaClass.simpleName}: ${e.message ?: "sin detalle"}".take(220)
            DiagnosticLog.error("ssh-connect id=$id bridge=${bridge.name} target=${bridge.targetHost}:${bridge.targetPort}", e)
        } finally {
            // Decrements are floored at zero, so a counter never goes negative.
            stat.active.updateAndGet { if (it > 0) it - 1 else 0 }
            activeConnections.updateAndGet { if (it > 0) it - 1 else 0 }
            runCatching { client.close() }
            runCatching { target?.close() }
            openSockets.remove(client)
            target?.let(openSockets::remove)
            DiagnosticLog.add(
                "SSH-CLOSED id=$id bridge=${bridge.name} up=${stat.uploaded.get()} down=${stat.downloaded.get()}"
            )
        }
    }

    private fun relay(
        from: InputStream,
        to: OutputStream,
        firstSocket: Socket,
        secondSocket: Socket,
        stat: BridgeStats,
        upload: Boolean,
        id: Long
    ) {
        try {
            // Each read moves at most 16 KiB.
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = from.read(buffer)
                if (read == -1) break
                to.write(buffer, 0, read)
                // Flushing after every chunk keeps interactive traffic from waiting in a buffer.
                to.flush()
                // Bytes are counted only after the write succeeds.
                if (upload) {
                    stat.uploaded.addAndGet(read.toLong())
                    totalBytesUp.addAndGet(read.toLong())
                } else {
                    stat.downloaded.addAndGet(read.toLong())
                    totalBytesDown.addAndGet(read.toLong())
                }
            }
        } catch (e: Exception) {
            // A SocketException is expected when the other direction or stop closes the sockets,
            // so it is not logged; nothing is logged once running is false.
            if (running && e !is SocketException) {
                DiagnosticLog.error("ssh-relay id=$id bridge=${stat.config.name} upload=$upload", e)
            }
        } finally {
            runCatching { firstSocket.close() }
            runCatching { secondSocket.close() }
        }
    }

    fun compactSummary(): String {
        return DEFAULT_BRIDGES.joinToString("\n") { b ->
            val stat = stats.getValue(b.listenPort)
            // Active connections outrank errors; an error mark stays until a later successful
            // connect clears lastError.
            val mark = when {
                stat.active.get() > 0 -> "●"
                stat.lastError.isNotEmpty() -> "!"
                else -> "○"
            }
            // Uses the singular only for exactly one active connection.
            val active = if (stat.active.get() == 1L) "1 activa" else "${stat.active.get()} activas"
            "$mark ${b.name.padEnd(11)} " +
                "$active  ↑ ${formatBytes(stat.uploaded.get())}  ↓ ${formatBytes(stat.downloaded.get())}"
        }
    }

    fun detailedSummary(): String {
        return DEFAULT_BRIDGES.joinToString("\n\n") { b ->
            val stat = stats.getValue(b.listenPort)
            val error = if (stat.lastError.isNotEmpty()) "\n  ERROR: ${stat.lastError}" else ""
            "${b.name}  ${b.targetHost}:${b.targetPort} ← :${b.listenPort}\n" +
                "  conexiones ${stat.successes.get()}/${stat.attempts.get()} · activas ${stat.active.get()}" +
                (if (stat.lastClient.isNotEmpty()) " · cliente ${stat.lastClient}" else "") + "\n" +
                "  ↑ ${formatBytes(stat.uploaded.get())}  ↓ ${formatBytes(stat.downloaded.get())}" + error
        }
    }

    /**
     * Picks the largest unit below 1024 of itself: 1536 gives "1.5 KB", 1048575 gives "1024.0 KB"
     * after rounding. format uses the default locale, so the decimal separator may be a comma.
     */
    private fun formatBytes(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
            bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
            else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
        }
    }
}
