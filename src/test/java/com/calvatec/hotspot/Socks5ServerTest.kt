/*
 * Runs a Socks5Server on a free port and checks a relayed CONNECT, a refused command and an
 * unreachable target.
 */
package com.calvatec.hotspot

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class Socks5ServerTest {
    private val port = freePort()
    private val server = Socks5Server(port).apply { start() }

    @After
    fun stop() = server.stop()

    private fun request(socket: Socket, command: Int, targetPort: Int): ByteArray {
        val output = socket.getOutputStream()
        output.write(byteArrayOf(5, 1, 0))
        assertArrayEquals(byteArrayOf(5, 0), socket.getInputStream().readNBytes(2))
        output.write(byteArrayOf(5, command.toByte(), 0, 1, 127, 0, 0, 1, (targetPort shr 8).toByte(), targetPort.toByte()))
        return socket.getInputStream().readNBytes(10)
    }

    @Test
    fun connectsAndRelays() = EchoPeer().use { peer ->
        connectWhenListening(port).use {
            assertEquals(0, request(it, 1, peer.port)[1].toInt())
            assertEquals("socks", it.roundTrip("socks"))
            // Neither side times out while the other is silent.
            Thread.sleep(31_000)
            assertEquals("again", it.roundTrip("again"))
        }
    }

    @Test
    fun refusesOtherCommandsAndUnreachableTargets() {
        // Command 2 is BIND, answered with 7, command not supported; a CONNECT to a port where
        // nothing listens gets 4, host unreachable.
        connectWhenListening(port).use { assertEquals(7, request(it, 2, 80)[1].toInt()) }
        connectWhenListening(port).use { assertEquals(4, request(it, 1, freePort())[1].toInt()) }
    }
}
