/*
 * Starts every SSH bridge and checks three things: the relay through the programmer1 bridge on
 * port 2201, the per-bridge counters and summaries, and how a bridge whose target refuses is
 * marked.
 */
package com.calvatec.hotspot

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Surefire points every bridge at 127.0.0.1:22022 with hotspot.bridge.target. */
@RunWith(RobolectricTestRunner::class)
class SshBridgeManagerTest {
    private val bridges = SshBridgeManager().apply { start() }

    @After
    fun stop() = bridges.stop()

    @Test
    fun relaysToTheTargetAndCountsPerBridge() = EchoPeer(22022).use {
        connectWhenListening(2201).use { assertEquals("ssh-hello", it.roundTrip("ssh-hello")) }
        waitUntil { bridges.activeConnections.get() == 0L }
        val lines = bridges.compactSummary().lines()
        // ssh-hello is 9 bytes, counted once in each direction; totalBytes adds both directions,
        // giving 18.
        assertEquals("○ programmer1 0 activas  ↑ 9 B  ↓ 9 B", lines[0])
        assertEquals("○ programmer3 0 activas  ↑ 0 B  ↓ 0 B", lines[1])
        assertTrue(bridges.detailedSummary().startsWith("programmer1  127.0.0.1:22022 ← :2201\n  conexiones 1/1 · activas 0 · cliente 127.0.0.1"))
        assertEquals(18L, bridges.totalBytes)
    }

    @Test
    fun marksABridgeWhoseTargetRefuses() {
        // Nothing listens on 22022 in this test, so the bridge on 2260 closes the client's
        // connection and the read returns -1.
        connectWhenListening(2260).use { assertEquals(-1, it.getInputStream().read()) }
        waitUntil { bridges.activeConnections.get() == 0L }
        assertTrue(bridges.compactSummary().lines()[3].startsWith("! salpicon"))
        assertTrue(bridges.detailedSummary().contains("conexiones 0/1 · activas 0 · cliente 127.0.0.1\n  ↑ 0 B  ↓ 0 B\n  ERROR: ConnectException"))
    }
}
