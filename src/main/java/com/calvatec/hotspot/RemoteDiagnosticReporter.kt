/*
 * Sends a JSON diagnostic payload to a remote HTTP endpoint on a single background thread, with at
 * most one request in flight. send claims the AtomicBoolean flag, adds the token field to the
 * caller's JSON and POSTs it. The result goes to lastStatus and to DiagnosticLog. The flag is
 * released in finally so that the next call can send again.
 */
package com.calvatec.hotspot

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

object RemoteDiagnosticReporter {
    private const val ENDPOINT = "https://diagnostics.example/hotspot-diagnostic.php"
    private const val INGEST_TOKEN = "YOUR_INGEST_TOKEN"
    private val executor = Executors.newSingleThreadExecutor()
    private val sending = AtomicBoolean(false)

    @Volatile
    var lastStatus: String = "Aun no enviado"
        private set

    fun send(jsonWithoutToken: String) {
        // If a send is already running, this call is dropped rather than queued; only lastStatus
        // records that it happened.
        if (!sending.compareAndSet(false, true)) {
            lastStatus = "ENVIO EN CURSO (el siguiente ciclo reintenta)"
            return
        }
        lastStatus = "ENVIANDO..."
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                val body = JSONObject(jsonWithoutToken).put("token", INGEST_TOKEN).toString()
                val bytes = body.toByteArray(Charsets.UTF_8)
                // A system property can override the endpoint URL; ENDPOINT is used when the
                // property is unset.
                connection = (URL(System.getProperty("hotspot.diagnostic.endpoint", ENDPOINT)).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("User-Agent", "CalvaTecHotspot/20260912-0235")
                    setFixedLengthStreamingMode(bytes.size)
                }
                connection.outputStream.use { it.write(bytes) }
                val code = connection.responseCode
                // Non-2xx responses carry their body on errorStream, which can be null. The read
                // is therefore null-guarded, and the text is cut to 300 characters for the status.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val response = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty().take(300)
                lastStatus = if (code in 200..299) {
                    "RECIBIDO HTTP $code"
                } else {
                    "FALLO HTTP $code: $response"
                }
                DiagnosticLog.add("REMOTE-DIAGNOSTIC $lastStatus")
            } catch (error: Exception) {
                lastStatus = "ERROR ${error.javaClass.simpleName}: ${error.message ?: "sin detalle"}"
                DiagnosticLog.error("remote-diagnostic", error)
            } finally {
                connection?.disconnect()
                // Released in finally so that a failed request, including one with malformed input
                // JSON, does not leave sending stuck at true.
                sending.set(false)
            }
        }
    }
}
