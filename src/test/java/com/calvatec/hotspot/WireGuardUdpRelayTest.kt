/*
 * Runs WireGuardUdpRelay between a UDP client and a loopback socket acting as the upstream peer.
 * Checks datagrams and counters in both directions, a failed bind and a restart after stop.
 */
package com.calvatec.hotspot

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/** The relay's blank upstream host is loopback, so the upstream peer is 127.0.0.1:51820. */
@RunWith(RobolectricTestRunner::class)
class WireGuardUdpRelayTest {

    /**
     * Receives one datagram into a 1500-byte buffer, so a longer one would be cut short, and
     * returns its text with the packet so a reply can go to its sender.
     */
    private fun DatagramSocket.receiveText(): Pair<String, DatagramPacket> {
        val packet = DatagramPacket(ByteArray(1500), 1500)
        receive(packet)
        return String(packet.data, 0, packet.length) to packet
    }

    @Test
    fun relaysDatagramsBothWays() {
        val upstream = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), WireGuardUdpRelay.LISTEN_PORT)).apply { soTimeout = 5_000 }
        val relay = WireGuardUdpRelay()
        val client = DatagramSocket().apply { soTimeout = 5_000 }
        try {
            relay.start("127.0.0.2")
            assertTrue(relay.running)
            client.send(DatagramPacket("handshake".toByteArray(), 9, InetAddress.getByName("127.0.0.2"), WireGuardUdpRelay.LISTEN_PORT))
            val (up, packet) = upstream.receiveText()
            assertEquals("handshake", up)
            // The upstream answers the address the relay sent from, and the relay must pass that
            // answer back to the client.
            upstream.send(DatagramPacket("reply".toByteArray(), 5, packet.socketAddress))
            assertEquals("reply", client.receiveText().first)
            waitUntil { relay.packetsUp.get() == 1L && relay.packetsDown.get() == 1L }
            assertEquals(9L, relay.bytesUp.get())
            assertEquals(5L, relay.bytesDown.get())
            assertEquals(1, relay.clientCount)
            assertNull(relay.lastError)

            // 127.0.0.1:51820 is held by the upstream peer, so a relay cannot listen there.
            val blocked = WireGuardUdpRelay()
            // start reports the failed bind through running and lastError instead of throwing.
            blocked.start("127.0.0.1")
            assertFalse(blocked.running)
            assertTrue(blocked.lastError!!.startsWith("BindException"))

            // A stopped relay starts again.
            relay.stop()
            relay.start("127.0.0.2")
            assertTrue(relay.running)
            client.send(DatagramPacket("again".toByteArray(), 5, InetAddress.getByName("127.0.0.2"), WireGuardUdpRelay.LISTEN_PORT))
            assertEquals("again", upstream.receiveText().first)
        } finally {
            relay.stop()
            client.close()
            upstream.close()
        }
    }
}
