/*
 * Runs a foreground service that brings up a Wi‑Fi hotspot and, once it is up, starts an HTTP
 * proxy on port 8080 and an SSH bridge manager, then reports their counters. The companion flag
 * isRunning gates a once-per-second Runnable on the main looper that broadcasts usage extras to
 * the app, logs a network snapshot every 15 ticks and sends a JSON diagnostic every 5 ticks. Each
 * START resets the diagnostic log, tick and sequence counters and the session id. Stopping,
 * hotspot loss or failure clears isRunning, releases the wake and Wi‑Fi locks and ends the
 * service, whose onDestroy runs stopProxy.
 */
package com.calvatec.hotspot

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import java.net.NetworkInterface
import java.util.UUID
import kotlin.math.max

class ProxyService : Service() {

    companion object {
        /**
         * Shared across the process; set only by startProxy and cleared by stopProxy and the
         * hotspot stop and failure callbacks, and read by the reporter to decide whether to
         * reschedule itself.
         */
        var isRunning = false
        const val CHANNEL_ID = "calvatec_hotspot"
        const val NOTIFICATION_ID = 1
        const val ACTION_START = "START"
        const val ACTION_STOP = "STOP"
        const val ACTION_SEND_DIAGNOSTIC = "SEND_DIAGNOSTIC"
        const val PROXY_PORT = 8080
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Created on first access, so the reporter, sendRemoteDiagnostics or stopProxy (via onDestroy)
     * can create it even if the hotspot never started.
     */
    private val proxyServer by lazy { HttpProxyServer(PROXY_PORT, this) }
    private val sshBridgeManager by lazy { SshBridgeManager() }
    private val hotspotManager by lazy { HotspotManager(this) }
    /**
     * Incremented once per diagnostic payload and reset to 0 on each START, so the first payload
     * of a session carries 1.
     */
    private var diagnosticSequence = 0
    /**
     * Counts reporter runs since the last START, and drives the every-5 and every-15 schedules by
     * modulo.
     */
    private var diagnosticTicks = 0
    // Nueva sesión por cada START del servicio.
    private var diagnosticSessionId = UUID.randomUUID().toString()

    /**
     * Reads the combined HTTP and SSH counters on the main thread and broadcasts them only to this
     * package, so the receiver sees totals across both servers.
     */
    private val dataUsageReporter = object : Runnable {
        override fun run() {
            // Incremented before the checks, so the first run is tick 1 and fires nothing; tick 5
            // sends a diagnostic, and tick 15 both logs a snapshot and sends one.
            diagnosticTicks++
            if (diagnosticTicks % 15 == 0) logNetworkSnapshot("periodic")
            // Cada 5 segundos se envía el estado como diagnóstico remoto.
            if (diagnosticTicks % 5 == 0) sendRemoteDiagnostics("live")
            // Up and down are sums of the proxy and SSH bridge totals; "bytes" below is their sum,
            // e.g. 300 up plus 700 down gives 1000.
            val up = proxyServer.totalBytesUp.get() + sshBridgeManager.totalBytesUp.get()
            val down = proxyServer.totalBytesDown.get() + sshBridgeManager.totalBytesDown.get()
            sendBroadcast(Intent("com.calvatec.hotspot.DATA_USAGE").apply {
                setPackage(packageName)
                putExtra("bytes", up + down)
                putExtra("vpn_networks_found", proxyServer.vpnNetworksFound)
                putExtra("vpn_default_for_app", proxyServer.vpnIsDefaultForApp)
                putExtra("vpn_interface", proxyServer.vpnInterface)
                putExtra("vpn_last_error", proxyServer.vpnLastError)
                putExtra("connection_attempts", proxyServer.connectionAttempts.get() + sshBridgeManager.connectionAttempts.get())
                putExtra("successful_connections", proxyServer.successfulConnections.get() + sshBridgeManager.successfulConnections.get())
                putExtra("last_target", proxyServer.lastTarget)
                putExtra("last_local_address", proxyServer.lastLocalAddress)
                putExtra("bytes_up", up)
                putExtra("bytes_down", down)
                // Takes the larger of the two client counts rather than adding them.
                putExtra("clients_seen", max(proxyServer.clientCount, sshBridgeManager.clientCount))
                putExtra("active_connections", proxyServer.activeConnections.get() + sshBridgeManager.activeConnections.get())
                // The same summary at two sizes: at most 5 rows for the compact view and at most
                // 30 for details.
                putExtra("traffic_summary", proxyServer.trafficSummary(maxRows = 5))
                putExtra("traffic_details", proxyServer.trafficSummary(maxRows = 30))
                putExtra("ssh_summary", sshBridgeManager.compactSummary())
                putExtra("ssh_details", sshBridgeManager.detailedSummary())
                putExtra("ssh_bytes_up", sshBridgeManager.totalBytesUp.get())
                putExtra("ssh_bytes_down", sshBridgeManager.totalBytesDown.get())
                putExtra("ssh_active_connections", sshBridgeManager.activeConnections.get())
                putExtra("diagnostic_log", DiagnosticLog.snapshot())
                putExtra("remote_diagnostic_status", RemoteDiagnosticReporter.lastStatus)
                putExtra("diagnostic_session_id", diagnosticSessionId)
            })
            // The chain reschedules itself only while isRunning is true; once cleared, the current
            // run is the last, and stopProxy also removes any pending post.
            if (isRunning) mainHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Enters the foreground at once with a placeholder notification, before any START is handled;
     * updateNotification later replaces it under the same ID.
     */
    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(CHANNEL_ID, "CalvaTec Hotspot", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("CalvaTec Hotspot")
            .setContentText("Iniciando...")
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setOngoing(true)
            .build())
    }

    /**
     * A null intent or an unknown action does nothing. START_STICKY lets the system recreate the
     * service, and a recreated service with a null intent stays idle until a new START arrives.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startProxy()
            ACTION_SEND_DIAGNOSTIC -> {
                DiagnosticLog.add("MANUAL diagnostic button pressed")
                logNetworkSnapshot("manual-button")
                sendRemoteDiagnostics("manual_button")
            }
            // stopSelf leads to onDestroy, which calls stopProxy again, so every stop step must
            // tolerate running twice.
            ACTION_STOP -> { stopProxy(); stopSelf() }
        }
        return START_STICKY
    }

    /**
     * Order matters: the flag is set first so the reporter keeps rescheduling, the log and session
     * are reset before anything is logged, and the proxy and SSH servers start only inside
     * onStarted.
     */
    private fun startProxy() {
        isRunning = true
        // Modo directo: no exigir VPN/túnel.
        proxyServer.requireVpn = false
        // Cada START es una sesión independiente.
        DiagnosticLog.reset(requireVpn = proxyServer.requireVpn)
        diagnosticTicks = 0
        diagnosticSequence = 0
        diagnosticSessionId = UUID.randomUUID().toString()
        logNetworkSnapshot("before-hotspot")
        acquireLocks()
        // Removing before posting keeps a repeated START from running two reporter chains in
        // parallel.
        mainHandler.removeCallbacks(dataUsageReporter)
        mainHandler.post(dataUsageReporter)
        // Sent after the counters are reset, so it gets sequence 1 and carries the new session id.
        sendRemoteDiagnostics("before_hotspot")

        hotspotManager.start(object : HotspotManager.HotspotCallback {
            // Only after Android reports the access point up are the HTTP proxy and SSH bridges
            // started and the user-facing status broadcast.
            override fun onStarted(ssid: String, password: String) {
                proxyServer.start()
                sshBridgeManager.start()
                // Esperar brevemente a que Android asigne la IP del Access Point.
                Thread.sleep(1500)
                val ip = getHotspotIp()
                val allIps = allCandidateIps()
                val candidateText = allIps.joinToString(", ") { "${it.first}: ${it.second}" }
                DiagnosticLog.add("HOTSPOT started mode=direct proxy=$ip:$PROXY_PORT ssh=2201,2203,2206,2260 candidates=$candidateText")
                logNetworkSnapshot("after-hotspot")
                sendRemoteDiagnostics("hotspot_started")
                // Replaces the placeholder foreground notification and adds the stop action.
                updateNotification("CalvaTec Hotspot activo", "WiFi: $ssid | Proxy directo: $ip:$PROXY_PORT")
                sendBroadcast(Intent("com.calvatec.hotspot.STATUS").apply {
                    setPackage(packageName)
                    putExtra("running", true)
                    putExtra("ssid", ssid)
                    putExtra("password", password)
                    putExtra("proxy_ip", ip)
                    putExtra("proxy_port", PROXY_PORT)
                    putExtra("ssh_ports", "2201, 2203, 2206, 2260")
                    putExtra("candidate_ips", candidateText)
                })
            }
            // Does not stop the servers directly; stopSelf ends the service and onDestroy runs
            // stopProxy.
            override fun onStopped() {
                DiagnosticLog.add("HOTSPOT stopped by Android")
                isRunning = false
                releaseLocks()
                stopSelf()
            }
            // The numeric reason is passed through unchanged into the log and the error text shown
            // to the user.
            override fun onFailed(reason: Int) {
                DiagnosticLog.add("HOTSPOT failed reason=$reason")
                sendRemoteDiagnostics("hotspot_failed")
                isRunning = false
                releaseLocks()
                sendBroadcast(Intent("com.calvatec.hotspot.STATUS").apply {
                    setPackage(packageName)
                    putExtra("running", false)
                    putExtra("error", "Error hotspot codigo: $reason")
                })
                stopSelf()
            }
            // Same teardown as onFailed, but with the exception message as the error extra.
            override fun onFailedWithMessage(msg: String) {
                DiagnosticLog.add("HOTSPOT exception=$msg")
                sendRemoteDiagnostics("hotspot_exception")
                isRunning = false
                releaseLocks()
                sendBroadcast(Intent("com.calvatec.hotspot.STATUS").apply {
                    setPackage(packageName)
                    putExtra("running", false)
                    putExtra("error", msg)
                })
                stopSelf()
            }
        })
    }

    /**
     * Stops the reporter before the servers so no tick reads them mid-teardown, then the hotspot,
     * then the locks, and finally broadcasts running=false.
     */
    private fun stopProxy() {
        isRunning = false
        DiagnosticLog.add("SERVICE stop requested")
        logNetworkSnapshot("before-stop")
        sendRemoteDiagnostics("service_stop")
        mainHandler.removeCallbacks(dataUsageReporter)
        proxyServer.stop()
        sshBridgeManager.stop()
        hotspotManager.stop()
        releaseLocks()
        sendBroadcast(Intent("com.calvatec.hotspot.STATUS").apply { setPackage(packageName); putExtra("running", false) })
    }

    /**
     * Releases any held locks first, so a repeated START replaces them rather than holding two.
     */
    private fun acquireLocks() {
        releaseLocks()
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CalvaTecHotspot:proxy").apply {
                // Not reference counted, so a single release frees it however many times it was
                // acquired.
                setReferenceCounted(false)
                // The timeout is 12*60*60*1000 = 43,200,000 ms, after which the wake lock releases
                // itself even if releaseLocks never runs.
                acquire(12 * 60 * 60 * 1000L)
            }
            val wm = getSystemService(WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CalvaTecHotspot:wifi").apply {
                setReferenceCounted(false)
                acquire()
            }
            DiagnosticLog.add("LOCKS acquired wake=${wakeLock?.isHeld == true} wifi=${wifiLock?.isHeld == true}")
        } catch (e: Exception) { DiagnosticLog.error("acquire-locks", e) }
    }

    /**
     * Releases only locks that are still held, and clears both fields even if a release throws, so
     * the next acquire starts fresh.
     */
    private fun releaseLocks() {
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
            wifiLock?.let { if (it.isHeld) it.release() }
        } catch (e: Exception) { DiagnosticLog.error("release-locks", e) }
        wakeLock = null
        wifiLock = null
    }

    private fun updateNotification(title: String, content: String) {
        try {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, which delivers
            // ACTION_STOP back to onStartCommand.
            val pi = PendingIntent.getService(
                this,
                0,
                Intent(this, ProxyService::class.java).apply { action = ACTION_STOP },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .addAction(
                    android.R.drawable.ic_delete,
                    "Detener",
                    pi
                )
                .setOngoing(true)
                .build()

            // Calling startForeground again with the same ID replaces the visible notification
            // instead of adding another.
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            DiagnosticLog.error("notification", e)
        }
    }

    /**
     * Writes one header line and then one line per network, and any exception becomes a single
     * error entry carrying the label.
     */
    private fun logNetworkSnapshot(label: String) {
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork
            DiagnosticLog.add("NETWORK-SNAPSHOT label=$label active=$active count=${cm.allNetworks.size}")
            cm.allNetworks.forEach { n ->
                val caps = cm.getNetworkCapabilities(n)
                val link = cm.getLinkProperties(n)
                // Transport labels are joined with "+", e.g. a VPN over Wi‑Fi gives "VPN+WIFI";
                // null capabilities or other transports give "OTHER".
                val transports = buildList {
                    if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) add("VPN")
                    if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) add("CELL")
                    if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) add("WIFI")
                    if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) add("ETH")
                }.joinToString("+").ifEmpty { "OTHER" }
                val hasInternet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
                // Logged inverted as restricted, and null capabilities count as restricted=true.
                val notRestricted = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) == true
                val addresses = link?.linkAddresses?.joinToString { it.toString() }.orEmpty()
                val dns = link?.dnsServers?.joinToString { it.hostAddress ?: "?" }.orEmpty()
                val routes = link?.routes?.joinToString { it.toString() }.orEmpty()
                // Routes are cut to 1500 characters to bound the size of each log line.
                DiagnosticLog.add("NETWORK id=$n active=${n == active} transport=$transports internet=$hasInternet validated=$validated restricted=${!notRestricted} iface=${link?.interfaceName} addresses=$addresses dns=$dns routes=${routes.take(1500)}")
            }
        } catch (e: Exception) {
            DiagnosticLog.error("network-snapshot label=$label", e)
        }
    }

    private fun sendRemoteDiagnostics(phase: String) {
        // Incremented before the payload is built, so sequence numbers within a session start at 1
        // and rise by one per send, whether from the reporter, a callback or the manual button.
        diagnosticSequence += 1
        val up = proxyServer.totalBytesUp.get() + sshBridgeManager.totalBytesUp.get()
        val down = proxyServer.totalBytesDown.get() + sshBridgeManager.totalBytesDown.get()
        val payload = JSONObject().apply {
            put("session_id", diagnosticSessionId)
            put("sequence", diagnosticSequence)
            put("sent_at_ms", System.currentTimeMillis())
            put("build_tag", "20260912-0235")
            put("build_time", "2026-09-12 02:35")
            put("phase", phase)
            put("service_running", isRunning)
            put("require_vpn", proxyServer.requireVpn)
            put("bytes", up + down)
            put("connection_attempts", proxyServer.connectionAttempts.get() + sshBridgeManager.connectionAttempts.get())
            put("successful_connections", proxyServer.successfulConnections.get() + sshBridgeManager.successfulConnections.get())
            put("vpn_networks_found", proxyServer.vpnNetworksFound)
            put("vpn_default_for_app", proxyServer.vpnIsDefaultForApp)
            put("vpn_interface", proxyServer.vpnInterface)
            // JSONObject.NULL keeps the key with an explicit JSON null, whereas putting a Kotlin
            // null would drop the key.
            put("vpn_last_error", proxyServer.vpnLastError ?: JSONObject.NULL)
            put("last_target", proxyServer.lastTarget)
            put("last_local_address", proxyServer.lastLocalAddress)
            put("bytes_up", up)
            put("bytes_down", down)
            put("clients_seen", max(proxyServer.clientCount, sshBridgeManager.clientCount))
            put("active_connections", proxyServer.activeConnections.get() + sshBridgeManager.activeConnections.get())
            put("http_bytes_up", proxyServer.totalBytesUp.get())
            put("http_bytes_down", proxyServer.totalBytesDown.get())
            put("ssh_bytes_up", sshBridgeManager.totalBytesUp.get())
            put("ssh_bytes_down", sshBridgeManager.totalBytesDown.get())
            put("ssh_connection_attempts", sshBridgeManager.connectionAttempts.get())
            put("ssh_successful_connections", sshBridgeManager.successfulConnections.get())
            put("ssh_active_connections", sshBridgeManager.activeConnections.get())
            // Concatenates the SSH details and up to 30 HTTP rows into one text field under two
            // headings.
            put("traffic_summary", "PUENTES SSH\n" + sshBridgeManager.detailedSummary() + "\n\nTRAFICO HTTP\n" + proxyServer.trafficSummary(maxRows = 30))
            put("diagnostic_log", DiagnosticLog.snapshot())
        }
        RemoteDiagnosticReporter.send(payload.toString())
    }


    private fun isPrivateIPv4(ip: String): Boolean {
        if (!ip.contains(".")) return false
        val parts = ip.split(".").mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return false
        return parts[0] == 10 ||
            (parts[0] == 172 && parts[1] in 16..31) ||
            (parts[0] == 192 && parts[1] == 168)
    }

    private fun getStaIp(): String? = try {
        val wm = getSystemService(WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val ipInt = wm.connectionInfo?.ipAddress ?: 0
        if (ipInt == 0) null else String.format(
            "%d.%d.%d.%d",
            ipInt and 0xff,
            ipInt shr 8 and 0xff,
            ipInt shr 16 and 0xff,
            ipInt shr 24 and 0xff
        )
    } catch (_: Exception) { null }

    /**
     * Matched as case-insensitive substrings, and used only by getHotspotIp, not by
     * allCandidateIps.
     */
    private val excludedNamePatterns = listOf(
        "rmnet", "ccmni", "pdp", "wwan", "tun", "ppp", "radio", "ccinet", "rndis"
    )

    /**
     * Substring matches too, so "ap" matches any interface whose name contains those two letters.
     */
    private val hotspotNamePatterns = listOf("ap", "wlan1", "wlan2", "swlan", "softap")

    /**
     * Lists every dotted address on up, non-loopback interfaces as (name, ip) pairs, skipping
     * link-local addresses and those starting with "10.1."; unlike getHotspotIp, it neither
     * excludes by name nor drops the station IP, and an exception returns whatever was collected
     * so far.
     */
    private fun allCandidateIps(): List<Pair<String, String>> {
        val result = mutableListOf<Pair<String, String>>()
        try {
            NetworkInterface.getNetworkInterfaces().toList().filter {
                it.isUp && !it.isLoopback
            }.forEach { iface ->
                iface.inetAddresses.toList().filter {
                    !it.isLoopbackAddress && !it.isLinkLocalAddress
                }.mapNotNull { it.hostAddress }.filter {
                    it.contains(".") && !it.startsWith("10.1.")
                }.forEach { ip ->
                    result.add(iface.name to ip)
                }
            }
        } catch (_: Exception) { }
        return result
    }

    /**
     * Tries three passes in order over the filtered interfaces: AP-like names, then any 192.168.
     * address, then any private IPv4, always skipping the station IP. The literal at the end is
     * returned when no pass matches or anything throws.
     */
    private fun getHotspotIp(): String {
        try {
            val staIp = getStaIp()
            val interfaces = NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .filter { iface -> excludedNamePatterns.none { iface.name.contains(it, true) } }

            fun candidateIps(iface: NetworkInterface): List<String> =
                iface.inetAddresses.toList()
                    .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                    .mapNotNull { it.hostAddress }
                    .filter { it.contains(".") && !it.startsWith("10.1.") && it != staIp }

            // Prioridad 1: nombres claros de AP.
            interfaces.forEach { iface ->
                if (hotspotNamePatterns.any { iface.name.contains(it, true) }) {
                    // forEach is inline, so this return leaves getHotspotIp with the first match
                    // instead of continuing the loop.
                    candidateIps(iface).firstOrNull()?.let { return it }
                }
            }

            // Prioridad 2: rango clásico 192.168.x.x.
            interfaces.forEach { iface ->
                candidateIps(iface).firstOrNull { it.startsWith("192.168.") }?.let { return it }
            }

            // Prioridad 3: cualquier IP privada, nunca la IP STA del celular.
            interfaces.forEach { iface ->
                candidateIps(iface).firstOrNull { isPrivateIPv4(it) }?.let { return it }
            }
        } catch (_: Exception) {}
        return "192.168.43.1"
    }

    /**
     * Returns null, so clients cannot bind; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs stopProxy on every destroy, including after the hotspot callbacks' stopSelf, so servers
     * and locks are released however the service ends.
     */
    override fun onDestroy() { stopProxy(); super.onDestroy() }
}
