/*
 * Forwards UDP datagrams between hotspot clients and one fixed upstream WireGuard endpoint, giving
 * each client address its own connected upstream socket so replies can be routed back. start binds
 * the listener and runs receiveFromClients, which creates a session on a client's first packet.
 * Each session starts its own receiveFromUpstream task, which sends replies back to that client
 * through the listener. A session ends on idle timeout or socket error and removes itself from the
 * map. Packet and byte counters per direction plus lastError expose status, and stop closes all
 * sockets and shuts the pool down.
 */
package com.calvatec.hotspot

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Relay UDP transparente para el Endpoint de WireGuard.
 *
 * Los clientes WireGuard del celular dependen de UDP. Un proxy TCP no puede
 * transportar ese tráfico, por eso este servicio reenvía datagramas entre los
 * clientes conectados al hotspot y el servidor remoto.
 */
class WireGuardUdpRelay {

    companion object {
        const val LISTEN_PORT = 51820
        private const val UPSTREAM_HOST = ""
        private const val UPSTREAM_PORT = 51820
        /**
         * Five minutes, or 300000 ms; it is only checked when a 15-second upstream receive timeout
         * fires, so an idle session ends up to about 15 s after the limit passes.
         */
        private const val SESSION_IDLE_MS = 5 * 60_000L
    }

    /**
     * lastActivity is volatile because the client-receive thread and the session's upstream thread
     * both write it.
     */
    private data class ClientSession(
        val client: InetSocketAddress,
        val upstream: DatagramSocket,
        @Volatile var lastActivity: Long = System.currentTimeMillis()
    )

    /**
     * Sessions are keyed by client IP and port, so one host sending from two source ports gets two
     * sessions.
     */
    private val sessions = ConcurrentHashMap<InetSocketAddress, ClientSession>()
    private var executor = Executors.newCachedThreadPool()

    private var listener: DatagramSocket? = null
    @Volatile var running = false
        private set
    @Volatile var lastError: String? = null
        private set
    val packetsUp = AtomicLong()
    val packetsDown = AtomicLong()
    val bytesUp = AtomicLong()
    val bytesDown = AtomicLong()
    @Volatile var listenAddress: String = ""
        private set

    val clientCount: Int get() = sessions.size

    /**
     * Synchronized with stop so the two cannot interleave; calling it while running does nothing.
     */
    @Synchronized
    fun start(localIp: String) {
        if (running) return
        if (executor.isShutdown) executor = Executors.newCachedThreadPool()
        try {
            // The socket is created unbound so reuseAddress can be set before bind, which lets a
            // restart rebind the port right after a previous close.
            val socket = DatagramSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress(InetAddress.getByName(localIp), LISTEN_PORT))
            }
            listener = socket
            listenAddress = "$localIp:$LISTEN_PORT"
            running = true
            lastError = null
            DiagnosticLog.add("WG-RELAY listening=$listenAddress upstream=203.0.113.10:$UPSTREAM_PORT")
            executor.execute { receiveFromClients(socket) }
        } catch (error: Exception) {
            running = false
            listener?.close()
            listener = null
            lastError = "${error.javaClass.simpleName}: ${error.message ?: "sin detalle"}"
            DiagnosticLog.error("wg-relay-start local=$localIp:$LISTEN_PORT", error)
        }
    }

    private fun receiveFromClients(socket: DatagramSocket) {
        // 65535 bytes fits any UDP payload; the buffer is reused, so each payload is copied before
        // it is sent.
        val buffer = ByteArray(65_535)
        while (running && !socket.isClosed) {
            try {
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)

                val client = InetSocketAddress(packet.address, packet.port)
                // If createSession throws, no entry is stored and the packet is dropped; the error
                // is recorded as wg-relay-client-forward.
                val session = sessions.computeIfAbsent(client, ::createSession)
                session.lastActivity = System.currentTimeMillis()

                val payload = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                // The upstream socket is connected, so the packet needs no address.
                session.upstream.send(DatagramPacket(payload, payload.size))
                val currentPackets = packetsUp.incrementAndGet()
                bytesUp.addAndGet(payload.size.toLong())
                // Logs the first packet and then every 100th one.
                if (currentPackets == 1L || currentPackets % 100L == 0L) {
                    DiagnosticLog.add("WG-RELAY up packets=$currentPackets bytes=${bytesUp.get()} client=${client.address.hostAddress}:${client.port}")
                }
            } catch (error: SocketException) {
                if (running) recordError("wg-relay-client-receive", error)
            } catch (error: Exception) {
                if (running) recordError("wg-relay-client-forward", error)
            }
        }
    }

    private fun createSession(client: InetSocketAddress): ClientSession {
        val upstream = DatagramSocket().apply {
            // The timeout only wakes the reader so that it can check idleness.
            soTimeout = 15_000
            // Connecting means this socket only sends to and receives from the upstream endpoint.
            connect(InetSocketAddress(UPSTREAM_HOST, UPSTREAM_PORT))
        }
        val session = ClientSession(client, upstream)
        DiagnosticLog.add("WG-RELAY client=${client.address.hostAddress}:${client.port} upstreamLocal=${upstream.localAddress.hostAddress}:${upstream.localPort}")
        // The reader starts before the session is returned, so replies are handled from the first
        // send.
        executor.execute { receiveFromUpstream(session) }
        return session
    }

    private fun receiveFromUpstream(session: ClientSession) {
        val buffer = ByteArray(65_535)
        while (running && !session.upstream.isClosed) {
            try {
                val packet = DatagramPacket(buffer, buffer.size)
                session.upstream.receive(packet)
                session.lastActivity = System.currentTimeMillis()
                val payload = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                // Replies leave from the listener socket, so the client sees them come from the
                // same address and port it sent to.
                listener?.send(DatagramPacket(payload, payload.size, session.client))
                val currentPackets = packetsDown.incrementAndGet()
                bytesDown.addAndGet(payload.size.toLong())
                if (currentPackets == 1L || currentPackets % 100L == 0L) {
                    DiagnosticLog.add("WG-RELAY down packets=$currentPackets bytes=${bytesDown.get()} client=${session.client.address.hostAddress}:${session.client.port}")
                }
            } catch (_: SocketTimeoutException) {
                if (System.currentTimeMillis() - session.lastActivity > SESSION_IDLE_MS) break
            } catch (error: SocketException) {
                // A socket closed by stop ends the session quietly; any other socket error is
                // recorded first.
                if (!running || session.upstream.isClosed) break
                recordError("wg-relay-upstream-receive", error)
                break
            } catch (error: Exception) {
                if (running) recordError("wg-relay-response", error)
                break
            }
        }
        // The two-argument remove only drops the entry if it still maps to this session.
        sessions.remove(session.client, session)
        session.upstream.close()
        DiagnosticLog.add("WG-RELAY client-closed=${session.client.address.hostAddress}:${session.client.port}")
    }

    private fun recordError(stage: String, error: Throwable) {
        lastError = "${error.javaClass.simpleName}: ${error.message ?: "sin detalle"}"
        DiagnosticLog.error(stage, error)
    }

    @Synchronized
    fun stop() {
        // Returns early only when the relay is already stopped and has no listener.
        if (!running && listener == null) return
        running = false
        DiagnosticLog.add("WG-RELAY stop clients=${clientCount} up=${packetsUp.get()}/${bytesUp.get()} down=${packetsDown.get()}/${bytesDown.get()}")
        listener?.close()
        listener = null
        // Closing each upstream socket makes its blocked receive throw, so every session thread
        // exits.
        sessions.values.forEach { it.upstream.close() }
        sessions.clear()
        // shutdownNow interrupts the pool threads; start creates a new pool next time.
        executor.shutdownNow()
    }
}
