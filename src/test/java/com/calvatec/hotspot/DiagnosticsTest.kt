/*
 * Checks DiagnosticLog's flattening and 500-line cap, then the status text
 * RemoteDiagnosticReporter leaves after a 404, after a body that is not JSON and after a second
 * send while the first is still open. Each block aims its sends through the
 * hotspot.diagnostic.endpoint system property and restores a fixed loopback endpoint in finally.
 */
package com.calvatec.hotspot

import com.calvatec.hotspot.stubs.IngestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {

    @Test
    fun logFlattensEntriesAndKeepsTheNewest500Lines() {
        DiagnosticLog.add("first\nsecond\rthird")
        assertTrue(DiagnosticLog.snapshot().lines().last().endsWith(" first second third"))
        // Counting the multi-line entry, 601 entries are logged. Keeping the newest 500 drops it
        // and entries 0 to 99, so entry 100 comes first.
        repeat(600) { DiagnosticLog.add("entry $it") }
        val lines = DiagnosticLog.snapshot().lines()
        assertEquals(500, lines.size)
        assertTrue(lines.first().endsWith(" entry 100"))
        assertTrue(lines.last().endsWith(" entry 599"))
    }

    private fun sendAndWait(json: String, endpoint: String): String {
        System.setProperty("hotspot.diagnostic.endpoint", endpoint)
        try {
            // Waits out any send still open from before, so the status read after this send is its
            // own.
            waitUntil(15_000) { RemoteDiagnosticReporter.lastStatus != "ENVIANDO..." }
            RemoteDiagnosticReporter.send(json)
            waitUntil(15_000) { RemoteDiagnosticReporter.lastStatus != "ENVIANDO..." }
            return RemoteDiagnosticReporter.lastStatus
        } finally {
            System.setProperty("hotspot.diagnostic.endpoint", "http://127.0.0.1:9/hotspot-diagnostic.php")
        }
    }

    @Test
    fun reporterShowsRefusalsBadInputAndASendInFlight() {
        val ingest = IngestServer()
        try {
            val missing = ingest.endpoint.replace("hotspot-diagnostic.php", "missing")
            assertTrue(sendAndWait("""{"phase":"live"}""", missing).startsWith("FALLO HTTP 404: "))
            // The ingest server would answer 400 here, but the status names a JSONException and no
            // report is stored, so the reporter stops before sending.
            assertTrue(sendAndWait("not json", ingest.endpoint).startsWith("ERROR JSONException"))
            assertTrue(ingest.reports.isEmpty())
        } finally {
            ingest.stop()
        }

        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val accepted = mutableListOf<Socket>()
        val acceptor = Thread { runCatching { while (true) accepted.add(silent.accept()) } }.apply { start() }
        System.setProperty("hotspot.diagnostic.endpoint", "http://127.0.0.1:${silent.localPort}/hotspot-diagnostic.php")
        try {
            // The silent server accepts but never answers, so this send stays open while the next
            // one is made.
            RemoteDiagnosticReporter.send("""{"phase":"live"}""")
            waitUntil { accepted.isNotEmpty() }
            RemoteDiagnosticReporter.send("""{"phase":"live"}""")
            assertEquals("ENVIO EN CURSO (el siguiente ciclo reintenta)", RemoteDiagnosticReporter.lastStatus)
        } finally {
            silent.close()
            acceptor.join()
            accepted.forEach { it.close() }
            // Closing the sockets makes the open send fail; waiting for its ERROR leaves the
            // reporter idle for the next test.
            waitUntil(15_000) { RemoteDiagnosticReporter.lastStatus.startsWith("ERROR") }
            System.setProperty("hotspot.diagnostic.endpoint", "http://127.0.0.1:9/hotspot-diagnostic.php")
        }
    }
}
