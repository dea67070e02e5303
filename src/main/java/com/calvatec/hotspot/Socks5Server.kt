/*
 * Runs a SOCKS5 proxy that accepts TCP clients on every interface, answers the greeting with no
 * authentication, serves only CONNECT, and then copies bytes both ways between the client and the
 * destination. start runs the accept loop on the shared cached pool, and each accepted socket
 * becomes a handleClient task that is counted in active while handleRequest runs.
 * Destination-to-client copying runs on the client's own thread, and client-to-destination copying
 * runs as a second pool task. Either relay ending closes both sockets, which ends the other. stop
 * clears running, closes the listener to unblock accept, and interrupts pool threads.
 */
package com.calvatec.hotspot

import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

class Socks5Server(private val port: Int = 1080) {

    private var serverSocket: ServerSocket? = null
    /**
     * One pool is shared by the accept loop, the client handlers and the upstream relay tasks;
     * start replaces it once stop has shut it down.
     */
    private var executor = Executors.newCachedThreadPool()
    /**
     * Volatile because the accept loop reads it on a pool thread while stop writes it from another
     * thread.
     */
    @Volatile var running = false
    private val active = AtomicInteger(0)
    /**
     * Counts clients currently inside handleClient.
     */
    val activeConnections: Int get() = active.get()

    companion object {
        private const val TAG = "Socks5Server"
    }

    fun start() {
        running = true
        if (executor.isShutdown) executor = Executors.newCachedThreadPool()
        executor.execute {
            try {
                serverSocket = ServerSocket(port, 50, InetAddress.getByName("0.0.0.0"))
                Log.i(TAG, "SOCKS5 proxy escuchando en puerto $port")
                while (running) {
                    try {
                        // When stop closes the listener, accept throws; running is already false,
                        // so nothing is logged and the loop exits.
                        val client = serverSocket!!.accept()
                        executor.execute { handleClient(client) }
                    } catch (e: Exception) {
                        if (running) Log.e(TAG, "Error aceptando conexión: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error del servidor: ${e.message}")
            }
        }
    }

    fun stop() {
        running = false
        try { serverSocket?.close() } catch (_: Exception) {}
        executor.shutdownNow()
    }

    private fun handleClient(client: Socket) {
        // The increment happens here and the decrement happens in finally, so the count stays
        // balanced when handleRequest throws.
        active.incrementAndGet()
        try {
            handleRequest(client)
        } catch (e: Exception) {
            Log.e(TAG, "Error manejando cliente: ${e.message}")
        } finally {
            active.decrementAndGet()
            try { client.close() } catch (_: Exception) {}
        }
    }

    private fun handleRequest(client: Socket) {
        // This timeout only covers the handshake; it is reset to 0 before relaying.
        client.soTimeout = 30000 // 30 segundos timeout
        val inp = client.getInputStream()
        val out = client.getOutputStream()

        // Greeting SOCKS5: versión + métodos
        val version = inp.read()
        if (version != 0x05) {
            Log.w(TAG, "Versión SOCKS no soportada: $version")
            client.close()
            return
        }

        val nMethods = inp.read()
        val methods = ByteArray(nMethods)
        inp.read(methods)
        // Method 0x00 (no authentication) is chosen whatever methods the client offered.
        out.write(byteArrayOf(0x05, 0x00)) // Sin autenticación
        out.flush()

        // Request: versión, cmd, rsv, atyp
        val ver = inp.read()
        val cmd = inp.read()
        inp.read() // rsv
        val atyp = inp.read()

        // Any command other than CONNECT gets reply code 0x07 with a zeroed IPv4 bind address, 10
        // bytes in all.
        if (ver != 0x05 || cmd != 0x01) {
            out.write(byteArrayOf(0x05, 0x07, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
            client.close()
            return
        }

        // The address type sets what follows: 4 bytes for IPv4, a length byte and that many bytes
        // for a domain, or 16 bytes for IPv6; unknown types are closed without a reply.
        val destHost: String = when (atyp) {
            0x01 -> { // IPv4
                val addr = ByteArray(4); inp.read(addr)
                InetAddress.getByAddress(addr).hostAddress ?: "0.0.0.0"
            }
            0x03 -> { // Dominio
                val len = inp.read()
                val domain = ByteArray(len); inp.read(domain)
                String(domain)
            }
            0x04 -> { // IPv6
                val addr = ByteArray(16); inp.read(addr)
                InetAddress.getByAddress(addr).hostAddress ?: "::1"
            }
            else -> { client.close(); return }
        }

        val portHigh = inp.read()
        val portLow  = inp.read()
        // The port is big-endian, so the bytes 0x01 and 0xBB give (1 shl 8) or 187 = 443.
        val destPort = (portHigh shl 8) or portLow

        Log.d(TAG, "Conectando a $destHost:$destPort")

        // Conectar al destino; el sentido destino -> cliente corre en este hilo
        var opened: Socket? = null
        // The try yields the future only after the relay on this thread returns, so it spans the
        // whole session.
        val upstream: Future<*> = try {
            // opened keeps the socket so the catch can close it if a later step throws.
            val dest = Socket(destHost, destPort).also { opened = it }
            // Sin timeout en el relay: un sentido puede callar mientras el otro transfiere
            dest.soTimeout = 0
            client.soTimeout = 0

            // Responder éxito
            out.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
            out.flush()

            // Relay bidireccional
            val future = executor.submit { relay(inp, dest.getOutputStream(), client, dest) }
            relay(dest.getInputStream(), out, dest, client)
            future
        } catch (e: Exception) {
            try { opened?.close() } catch (_: Exception) {}
            // Reply code 0x04 tells the client the destination could not be reached.
            out.write(byteArrayOf(0x05, 0x04, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
            Log.w(TAG, "No se pudo conectar a $destHost:$destPort — ${e.message}")
            return
        }
        // Waiting for the client-to-destination task keeps the count decrement and client close in
        // handleClient until both directions have ended.
        try { upstream.get() } catch (_: Exception) {}
    }

    /**
     * Copies chunks of up to 8192 bytes until end of stream or an error, then closes both sockets
     * so the opposite direction's blocking read fails and ends too.
     */
    private fun relay(from: InputStream, to: OutputStream, s1: Socket, s2: Socket) {
        try {
            val buf = ByteArray(8192)
            var n: Int
            while (from.read(buf).also { n = it } != -1) {
                to.write(buf, 0, n)
                // Each chunk is flushed at once so small interactive writes are not held back.
                to.flush()
            }
        } catch (_: Exception) {}
        finally {
            try { s1.close() } catch (_: Exception) {}
            try { s2.close() } catch (_: Exception) {}
        }
    }
}
