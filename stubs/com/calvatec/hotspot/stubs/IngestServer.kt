/*
 * Stand-in for the diagnostics ingest server (hotspot-diagnostic.php), which can't be had here: a
 * small HTTP server on loopback. It takes a POSTed JSON report, answers 400 to a body that is not
 * JSON and 401 to one without the token field, else keeps the report, prints one line for it and
 * answers 200 with a short JSON acknowledgement.
 */
package com.calvatec.hotspot.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class IngestServer {
    val reports = CopyOnWriteArrayList<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val endpoint: String get() = "http://127.0.0.1:${server.address.port}/hotspot-diagnostic.php"

    init {
        server.createContext("/hotspot-diagnostic.php") { exchange ->
            val body = exchange.requestBody.readBytes()
            val report = try {
                if (exchange.requestMethod == "POST") JSONObject(String(body, Charsets.UTF_8)) else null
            } catch (_: JSONException) {
                null
            }
            val (code, answer) = when {
                exchange.requestMethod != "POST" -> 405 to """{"ok":false,"error":"POST only"}"""
                report == null -> 400 to """{"ok":false,"error":"invalid json"}"""
                !report.has("token") -> 401 to """{"ok":false,"error":"missing token"}"""
                else -> {
                    reports.add(report)
                    println("INGEST session_id=${report.optString("session_id")} sequence=${report.optInt("sequence")} phase=${report.optString("phase")} bytes=${body.size}")
                    200 to """{"ok":true,"received":${reports.size}}"""
                }
            }
            val bytes = answer.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
