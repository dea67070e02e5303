/*
 * Runs a plain HTTP and HTTPS forward proxy on a TCP port bound to all interfaces, and hands each
 * accepted client to a cached thread pool. handleClient reads the request line and headers. It
 * then either tunnels a CONNECT target or rewrites an absolute-form HTTP request and forwards it.
 * Both paths open the upstream through openSocket and pump bytes with two relay calls, the
 * downstream one on a pool thread. Worker threads write shared atomic counters, volatile status
 * fields and a bounded set of recent TrafficRecords, which clientCount and trafficSummary read.
 * stop closes the listener and shuts the pool down, so the same instance is not started again
 * after it.
 */
package com.calvatec.hotspot

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class HttpProxyServer(
    private val port: Int = 8080,
    context: Context
) {

    companion object {
        private const val TAG = "HttpProxy"
        /**
         * Cap on records kept for the summary; newRecord evicts the oldest id once more than 80
         * are held.
         */
        private const val MAX_TRAFFIC_RECORDS = 80
    }
    

    /**
     * Written by start and stop and read by the accept loop on a pool thread; volatile so the loop
     * sees stop.
     */
    @Volatile var running = false
    private var serverSocket: ServerSocket? = null
    /**
     * totalBytes always equals totalBytesUp plus totalBytesDown, because relay adds each chunk to
     * the total and to exactly one direction.
     */
    val totalBytes = AtomicLong(0)
    val totalBytesUp = AtomicLong(0)
    val totalBytesDown = AtomicLong(0)
    val connectionAttempts = AtomicLong(0)
    val successfulConnections = AtomicLong(0)
    val activeConnections = AtomicLong(0)
    @Volatile var vpnIsDefaultForApp = false
    @Volatile var vpnNetworksFound = -1
    @Volatile var vpnInterface = ""
    @Volatile var vpnLastError: String? = null
    @Volatile var lastTarget = ""
    @Volatile var lastLocalAddress = ""
    
    @Volatile var requireVpn = false
    private val nextRecordId = AtomicLong(0)
    /**
     * records holds data by id, and recentRecordIds holds the ids newest first; eviction takes the
     * last id from the deque and removes it from the map.
     */
    private val records = ConcurrentHashMap<Long, TrafficRecord>()
    private val recentRecordIds = ConcurrentLinkedDeque<Long>()
    /**
     * Distinct client IP strings, never cleared, so clientCount counts every address seen since
     * construction.
     */
    private val clientsSeen = ConcurrentHashMap.newKeySet<String>()
    private val executor = Executors.newCachedThreadPool()

    val clientCount: Int
        get() = clientsSeen.size

    fun start() {
        running = true
        executor.execute {
            try {
                serverSocket = ServerSocket(port, 50, InetAddress.getByName("0.0.0.0"))
                Log.i(TAG, "HTTP proxy escuchando en puerto $port")
                DiagnosticLog.add("PROXY direct-mode listening=0.0.0.0:$port")
                while (running) {
                    try {
                        // accept blocks; stop closes the socket, which makes accept throw, and the
                        // running check below then ends the loop instead of logging.
                        val client = serverSocket!!.accept()
                        executor.execute { handleClient(client) }
                    } catch (e: Exception) {
                        if (!running) break
                        DiagnosticLog.error("proxy-accept", e)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Server error: ${e.message}")
                DiagnosticLog.error("proxy-server", e)
            }
        }
    }

    fun stop() {
        // running is cleared before the socket is closed, so the accept loop treats the resulting
        // exception as shutdown.
        running = false
        DiagnosticLog.add("PROXY stop clients=$clientCount connections=${connectionAttempts.get()} up=${totalBytesUp.get()} down=${totalBytesDown.get()}")
        try { serverSocket?.close() } catch (_: Exception) {}
        executor.shutdownNow()
    }

    /**
     * Reads one byte at a time so nothing past the header block is consumed; any request body
     * stays in the stream for relay. It returns null only on EOF before any byte, and strips one
     * trailing CR, so "GET / HTTP/1.1\r\n" becomes "GET / HTTP/1.1". A partial line cut off by EOF
     * is returned as is. ISO-8859-1 maps each byte to one char.
     */
    private fun readLineRaw(input: InputStream): String? {
        val buffer = ByteArrayOutputStream()
        var gotAny = false
        while (true) {
            val value = input.read()
            if (value == -1) return if (gotAny) buffer.toString("ISO-8859-1") else null
            gotAny = true
            if (value == '\n'.code) {
                val bytes = buffer.toByteArray()
                val end = if (bytes.isNotEmpty() && bytes.last() == '\r'.code.toByte()) bytes.size - 1 else bytes.size
                return String(bytes, 0, end, Charsets.ISO_8859_1)
            }
            buffer.write(value)
        }
    }

    private fun newRecord(client: Socket, method: String, target: String): TrafficRecord {
        val clientIp = client.inetAddress?.hostAddress ?: "desconocido"
        val cleanTarget = target.substringBefore('?').take(220)
        clientsSeen.add(clientIp)
        val record = TrafficRecord(
            id = nextRecordId.incrementAndGet(),
            client = clientIp,
            method = method.take(12),
            target = cleanTarget
        )
        records[record.id] = record
        recentRecordIds.addFirst(record.id)
        // When the 81st id is added, the oldest id is polled and its record removed; an evicted
        // record can still be active, and finishRecord still works because the caller holds the
        // reference.
        while (recentRecordIds.size > MAX_TRAFFIC_RECORDS) {
            recentRecordIds.pollLast()?.let { records.remove(it) }
        }
        activeConnections.incrementAndGet()
        lastTarget = cleanTarget
        DiagnosticLog.add("TRAFFIC id=${record.id} client=$clientIp method=$method target=$cleanTarget")
        return record
    }

    private fun finishRecord(record: TrafficRecord) {
        // The active flag makes repeated calls harmless, and the counter is clamped so it never
        // goes below zero.
        if (record.active) {
            record.active = false
            activeConnections.updateAndGet { if (it > 0) it - 1 else 0 }
        }
    }

    private fun openSocket(host: String, port: Int, record: TrafficRecord, client: Socket): Socket {
        val target = "$host:$port"
        lastTarget = target
        // Counted before resolving, so failed lookups and refused connections also count as
        // attempts.
        connectionAttempts.incrementAndGet()
        return try {
            val address = InetAddress.getByName(host)
            // Solo un cliente del propio teléfono puede alcanzar sus servicios locales.
            if ((address.isLoopbackAddress || address.isAnyLocalAddress) && client.inetAddress?.isLoopbackAddress != true) {
                throw ConnectException("destino local no permitido")
            }
            // No connect timeout is passed, so this blocks until the OS gives up.
            val socket = Socket(address, port)
            successfulConnections.incrementAndGet()
            lastLocalAddress = socket.localAddress?.hostAddress ?: ""
            vpnLastError = null
            DiagnosticLog.add("CONNECTED id=${record.id} target=$target local=${socket.localAddress?.hostAddress}:${socket.localPort}")
            socket
        } catch (error: Exception) {
            val detail = "${error.javaClass.simpleName}: ${error.message ?: "sin detalle"}".take(220)
            record.error = detail
            vpnLastError = "CONECTAR $target — $detail"
            DiagnosticLog.error("connect id=${record.id} target=$target", error)
            // Rethrown so handleConnect or handleHttp closes up and answers 502.
            throw error
        }
    }

    /**
     * Returns without a record when the stream ends before a line, or when the request line has
     * fewer than three space-separated parts. The inner catch stores only the first non-socket
     * error, and the outer catch swallows header read failures. finally always finishes the record
     * and closes the client.
     */
    private fun handleClient(client: Socket) {
        var record: TrafficRecord? = null
        try {
            // The 30 s timeout covers only header reading; it is reset to 0 below so idle tunnels
            // are not cut.
            client.soTimeout = 30000
            val input = client.getInputStream()
            val output = client.getOutputStream()

            val firstLine = readLineRaw(input) ?: return
            val headers = mutableListOf<String>()
            var line = readLineRaw(input)
            // Headers end at the blank line or at EOF.
            while (line != null && line.isNotEmpty()) {
                headers.add(line)
                line = readLineRaw(input)
            }

            // "CONNECT host:443 HTTP/1.1" splits into three parts: method, target and version.
            val parts = firstLine.split(" ")
            if (parts.size < 3) return
            val method = parts[0]
            val target = parts[1]
            record = newRecord(client, method, target)
            client.soTimeout = 0

            try {
                if (method.equals("CONNECT", ignoreCase = true)) {
                    handleConnect(target, client, output, record)
                } else {
                    handleHttp(method, target, headers, client, output, record)
                }
            } catch (error: Exception) {
                if (record.error.isEmpty() && error !is SocketException && error !is SocketTimeoutException) {
                    record.error = "${error.javaClass.simpleName}: ${error.message ?: "sin detalle"}".take(220)
                }
            }
        } catch (_: Exception) {
            // catch timeouts/IO errors and do nothing else
        } finally {
            record?.let(::finishRecord)
            try { client.close() } catch (_: Exception) {}
        }
    }

    /**
     * The 200 reply is sent only after the upstream connects. Each relay closes both sockets when
     * it ends, so the end of one direction stops the other.
     */
    private fun handleConnect(hostPort: String, client: Socket, output: OutputStream, record: TrafficRecord) {
        val (host, port) = parseHostPort(hostPort, 443)
        var upstream: Socket? = null

        try {
            // Kept in upstream so the catch block can close it if a later step fails.
            val target = openSocket(host, port, record, client).also { upstream = it }
            val clientIn = client.getInputStream()
            val targetOut = target.getOutputStream()
            val response = "HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()
            output.write(response)
            output.flush()
            val targetToClient = executor.submit {
                relay(target.getInputStream(), output, target, client, record, upload = false)
            }
            relay(clientIn, targetOut, client, target, record, upload = true)
            // Waiting for the downstream relay keeps handleClient from finishing the record while
            // bytes still flow.
            try { targetToClient.get() } catch (_: Exception) {}
        } catch (error: Exception) {
            try { upstream?.close() } catch (_: Exception) {}
            if (record.error.isEmpty()) {
                record.error = "${error.javaClass.simpleName}: ${error.message ?: "sin detalle"}".take(220)
            }
            try {
                output.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".toByteArray())
            } catch (_: Exception) {
            }
        }
    }

    private fun handleHttp(method: String, requestTarget: String, headers: List<String>, client: Socket, output: OutputStream, record: TrafficRecord) {
        var upstream: Socket? = null
        try {
            val withoutScheme = requestTarget.removePrefix("http://")
            val slash = withoutScheme.indexOf('/')
            val hostPort = if (slash == -1) withoutScheme else withoutScheme.substring(0, slash)
            val path = if (slash == -1) "/" else withoutScheme.substring(slash)
            val (host, port) = parseHostPort(hostPort, 80)

            val target = openSocket(host, port, record, client).also { upstream = it }
            val targetOut = target.getOutputStream()
            val clientIn = client.getInputStream()

            val requestBuilder = StringBuilder()
            requestBuilder.append("$method $path HTTP/1.1\r\n")
            // Proxy-* headers and the client's Connection header are dropped. Connection: close is
            // added so the upstream closes after its response, which ends the downstream relay.
            // Host and other headers pass unchanged.
            headers.filterNot { it.startsWith("Proxy-", ignoreCase = true) || it.startsWith("Connection:", ignoreCase = true) }.forEach { requestBuilder.append("$it\r\n") }
            requestBuilder.append("Connection: close\r\n\r\n")
            // Encoding back with ISO-8859-1 writes the same bytes that readLineRaw read.
            targetOut.write(requestBuilder.toString().toByteArray(Charsets.ISO_8859_1))
            targetOut.flush()
            val targetToClient = executor.submit {
                relay(target.getInputStream(), output, target, client, record, upload = false)
            }
            // The upload relay forwards any request body still unread in the client stream after
            // the headers.
            relay(clientIn, targetOut, client, target, record, upload = true)
            try { targetToClient.get() } catch (_: Exception) {}
        } catch (error: Exception) {
            try { upstream?.close() } catch (_: Exception) {}
            if (record.error.isEmpty()) {
                record.error = "${error.javaClass.simpleName}: ${error.message ?: "sin detalle"}".take(220)
            }
            try {
                output.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".toByteArray())
            } catch (_: Exception) {
            }
        }
    }

    /**
     * "[::1]:8443" gives ("::1", 8443), and "[::1]" gives ("::1", defaultPort). Otherwise the
     * string is split only when it has exactly one colon. A port that is not a number falls back
     * to the default, and an unbracketed IPv6 literal stays whole with the default port.
     */
    private fun parseHostPort(hostPort: String, defaultPort: Int): Pair<String, Int> {
        if (hostPort.startsWith("[")) {
            val end = hostPort.indexOf(']')
            if (end > 0) {
                val host = hostPort.substring(1, end)
                val port = hostPort.substring(end + 1).removePrefix(":").toIntOrNull()
                return host to (port ?: defaultPort)
            }
        }
        return if (hostPort.count { it == ':' } == 1) {
            val separator = hostPort.lastIndexOf(':')
            hostPort.substring(0, separator) to (hostPort.substring(separator + 1).toIntOrNull() ?: defaultPort)
        } else hostPort to defaultPort
    }

    /**
     * Copies and flushes each chunk until EOF and adds the count to the global and per-record
     * totals for its direction. Closing both sockets in finally makes the opposite relay's read
     * fail, which is how a tunnel tears down. Socket errors from that teardown are not recorded.
     */
    private fun relay(from: InputStream, to: OutputStream, fromSocket: Socket, toSocket: Socket, record: TrafficRecord, upload: Boolean) {
        var totalForConnection = 0L
        try {
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (from.read(buffer).also { bytesRead = it } != -1) {
                to.write(buffer, 0, bytesRead)
                to.flush()
                val read = bytesRead.toLong()
                totalBytes.addAndGet(read)
                totalForConnection += read
                if (upload) {
                    totalBytesUp.addAndGet(read)
                    record.uploaded.addAndGet(read)
                } else {
                    totalBytesDown.addAndGet(read)
                    record.downloaded.addAndGet(read)
                }
            }
        } catch (error: Exception) {
            if (error !is SocketException && error !is SocketTimeoutException && record.error.isEmpty()) {
                record.error = "${error.javaClass.simpleName}: ${error.message ?: "sin detalle"}".take(220)
                DiagnosticLog.error("relay id=${record.id} upload=$upload bytes=$totalForConnection", error)
            }
        } finally {
            try { fromSocket.close() } catch (_: Exception) {}
            try { toSocket.close() } catch (_: Exception) {}
        }
    }


    /**
     * The byte counters are atomic because relay threads write them; active and error are volatile
     * for the thread that builds the summary.
     */
    data class TrafficRecord(
        val id: Long,
        val client: String,
        val method: String,
        val target: String,
        val startedAtMs: Long = System.currentTimeMillis(),
        val uploaded: AtomicLong = AtomicLong(0),
        val downloaded: AtomicLong = AtomicLong(0),
        @Volatile var active: Boolean = true,
        @Volatile var error: String = ""
    )

    fun trafficSummary(maxRows: Int = 18): String {
        /**
         * The list is newest first, with up to maxRows rows; ids evicted between the snapshot and
         * the lookup are dropped by mapNotNull.
         */
        val recent = recentRecordIds.toList().take(maxRows).mapNotNull { records[it] }
        if (recent.isEmpty()) {
            return "Esperando trafico del dispositivo conectado..."
        }

        return recent.joinToString("\n\n") { record ->
            val state = if (record.active) "● ACTIVA" else "○ finalizada"
            val age = ((System.currentTimeMillis() - record.startedAtMs) / 1000).coerceAtLeast(0)
            val errorLine = if (record.error.isNotEmpty()) "\n   ERROR: ${record.error}" else ""
            "$state  ${record.client}  ·  ${record.method}\n" +
                "   → ${record.target}\n" +
                "   ↑ ${formatBytes(record.uploaded.get())}  ↓ ${formatBytes(record.downloaded.get())}  ·  ${age}s" + errorLine
        }
    }

    /**
     * Uses binary units: 1023 gives "1023 B" and 1536 gives "1.5 KB". format uses the default
     * locale, so the decimal separator may be a comma.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
        bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
        else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
    }
}
