/*
 * Drives a started HttpProxyServer over loopback sockets and checks three things: what reaches the
 * target, what the client gets back, and the counters and traffic summary the proxy keeps. JUnit
 * builds a new instance for each test, so each test gets its own proxy on a fresh free port,
 * stopped in stop(). Plain requests, a kept-alive client, CONNECT tunnels and refused targets each
 * run against a small server the test owns.
 */
package com.calvatec.hotspot

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class HttpProxyServerTest {
    private val port = freePort()
    private val proxy = HttpProxyServer(port, RuntimeEnvironment.getApplication()).apply { start() }

    @After
    fun stop() = proxy.stop()

    /**
     * Reads until the proxy closes the connection, so it returns only once the proxy has ended the
     * exchange.
     */
    private fun request(text: String): String = connectWhenListening(port).use {
        it.getOutputStream().write(text.toByteArray())
        String(it.getInputStream().readBytes())
    }

    @Test
    fun relaysAPlainRequestWithoutProxyHeaders() {
        val target = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        var received = ""
        thread {
            target.accept().use { socket ->
                val reader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                received = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }.joinToString("\n")
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello".toByteArray())
            }
        }
        val answer = request("GET http://127.0.0.1:${target.localPort}/page?q=1 HTTP/1.1\r\nHost: 127.0.0.1\r\nProxy-Connection: keep-alive\r\nX-Test: yes\r\n\r\n")
        target.close()
        assertTrue(answer.startsWith("HTTP/1.1 200 OK") && answer.endsWith("hello"))
        // The absolute URI becomes a path that keeps its query, and Proxy-Connection is dropped.
        // The other headers keep their order, and Connection: close is added last.
        assertEquals("GET /page?q=1 HTTP/1.1\nHost: 127.0.0.1\nX-Test: yes\nConnection: close", received)
        waitUntil { proxy.activeConnections.get() == 0L }
        // Every byte the client received came down through the proxy; the response is ASCII, so
        // its character count equals its byte count.
        assertEquals(answer.length.toLong(), proxy.totalBytesDown.get())
        // The summary line ends right after the path, so the query string is not shown there.
        assertTrue(proxy.trafficSummary().contains("→ http://127.0.0.1:${target.localPort}/page\n"))
    }

    @Test
    fun keptAliveClientsSendNoLaterRequestToTheFirstHost() {
        val first = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val requests = mutableListOf<String>()
        // An HTTP/1.1 server that keeps its connection open until a request asks it to close.
        val server = thread {
            first.accept().use { socket ->
                val reader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                while (true) {
                    val head = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }.toList()
                    if (head.isEmpty()) break
                    requests.add(head.first())
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\nA".toByteArray())
                    if (head.any { it.equals("Connection: close", ignoreCase = true) }) break
                }
            }
        }
        connectWhenListening(port).use {
            it.getOutputStream().write("GET http://127.0.0.1:${first.localPort}/one HTTP/1.1\r\nHost: a\r\n\r\n".toByteArray())
            // 39 bytes are the whole first response: 17 for the status line, 19 for the
            // Content-Length line, 2 for the blank line and 1 for the body.
            assertTrue(String(it.getInputStream().readNBytes(39)).endsWith("\r\n\r\nA"))
            // The second request names another port where nothing listens; the proxy may close or
            // reset the socket, so any failure here is ignored.
            runCatching {
                it.getOutputStream().write("GET http://127.0.0.1:${freePort()}/two HTTP/1.1\r\nHost: b\r\n\r\n".toByteArray())
                it.getInputStream().readBytes()
            }
        }
        server.join(10_000)
        first.close()
        assertEquals(listOf("GET /one HTTP/1.1"), requests)
        waitUntil { proxy.activeConnections.get() == 0L }
        // No ERROR row means the proxy never tried to reach the second port either.
        assertFalse(proxy.trafficSummary().contains("ERROR"))
    }

    @Test
    fun tunnelsConnectBothWays() = EchoPeer().use { peer ->
        connectWhenListening(port).use {
            it.getOutputStream().write("CONNECT 127.0.0.1:${peer.port} HTTP/1.1\r\n\r\n".toByteArray())
            assertEquals("HTTP/1.1 200 Connection established\r\n\r\n", String(it.getInputStream().readNBytes(39)))
            assertEquals("ping", it.roundTrip("ping"))
            // A tunnel outlives a silence longer than the 30 s that guard the request's head.
            Thread.sleep(31_000)
            assertEquals("pong", it.roundTrip("pong"))
        }
        // The 8 bytes each way are ping and pong; the 39-byte established reply is not counted as
        // down traffic.
        waitUntil { proxy.totalBytesUp.get() == 8L && proxy.totalBytesDown.get() == 8L }
        assertEquals(1L, proxy.successfulConnections.get())
    }

    @Test
    fun unreachableTargetsAnswer502AndKeepTheError() {
        // freePort closes its socket before returning, so nothing listens on this port and the
        // connect is refused.
        val refused = freePort()
        assertTrue(request("GET http://127.0.0.1:$refused/ HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 502 Bad Gateway"))
        waitUntil { proxy.activeConnections.get() == 0L }
        val summary = proxy.trafficSummary(maxRows = 1)
        assertTrue(summary.startsWith("○ finalizada  127.0.0.1  ·  GET"))
        assertTrue(summary.contains("ERROR: ConnectException"))
        assertTrue(proxy.vpnLastError!!.startsWith("CONECTAR 127.0.0.1:$refused"))

        // A bracketed IPv6 target keeps its colons in the host and its port after the bracket.
        assertTrue(request("CONNECT [::1]:$refused HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 502 Bad Gateway"))
        // lastTarget joins host and port with a colon and drops the brackets.
        assertEquals("::1:$refused", proxy.lastTarget)
        assertFalse(proxy.trafficSummary().contains("Esperando"))
    }
}
