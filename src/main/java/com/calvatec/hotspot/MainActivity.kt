/*
 * Drives the one screen that starts and stops the hotspot proxy service and shows its live state.
 * Taps send START, STOP or SEND_DIAGNOSTIC intents to ProxyService, and the service answers
 * through a status broadcast and a data-usage broadcast, which statusReceiver turns into text, QR
 * images and button states. Starting follows a fixed chain: missing location or nearby-Wi-Fi
 * permissions are requested, then the battery-optimisation exemption is asked for, then the
 * service starts in the foreground. The shared flag ProxyService.isRunning decides what the toggle
 * does and is rewritten by every status broadcast. If a crash was recorded earlier, onCreate shows
 * only the crash text.
 */
package com.calvatec.hotspot

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {

    private lateinit var btnToggle: Button
    private lateinit var btnDiagnostics: Button
    private lateinit var btnTrafficDetails: Button
    private lateinit var cardInfo: LinearLayout
    private lateinit var tvStatus: TextView
    private lateinit var tvDataUsage: TextView
    private lateinit var tvSsid: TextView
    private lateinit var tvPassword: TextView
    private lateinit var tvProxyIp: TextView
    private lateinit var tvProxyPort: TextView
    private lateinit var tvTrafficMonitor: TextView
    private lateinit var tvSshSummary: TextView
    private lateinit var tvTrafficDetails: TextView
    private lateinit var tvInstructions: TextView
    private lateinit var ivQrCode: ImageView
    private lateinit var ivQrCodeWifi: ImageView
    private lateinit var tvVersion: TextView
    /**
     * Whether the expanded detail panel is shown; it starts hidden and is flipped only by
     * btnTrafficDetails.
     */
    private var trafficDetailsVisible = false
    /**
     * Holds the last detail text even while the panel is hidden, so opening the panel shows
     * current data at once instead of waiting for the next broadcast.
     */
    private var latestTrafficDetails: String = ""

    /**
     * Request code that ties the permission prompt from checkPermissionsAndStart to its answer in
     * onRequestPermissionsResult.
     */
    private val LOCATION_PERMISSION_CODE = 100

    /**
     * Handles both actions from statusIntentFilter: DATA_USAGE refreshes the counters and returns
     * early, and any other intent is read as a status update carrying the "running" flag.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.calvatec.hotspot.DATA_USAGE") {
                val bytes = intent.getLongExtra("bytes", 0L)
                val error = intent.getStringExtra("vpn_last_error")
                val attempts = intent.getLongExtra("connection_attempts", 0L)
                val successes = intent.getLongExtra("successful_connections", 0L)
                val up = intent.getLongExtra("bytes_up", 0L)
                val down = intent.getLongExtra("bytes_down", 0L)
                val clients = intent.getIntExtra("clients_seen", 0)
                val activeConnections = intent.getLongExtra("active_connections", 0L)
                val traffic = intent.getStringExtra("traffic_summary") ?: ""
                val trafficDetails = intent.getStringExtra("traffic_details") ?: ""
                val sshSummary = intent.getStringExtra("ssh_summary") ?: ""
                val sshDetails = intent.getStringExtra("ssh_details") ?: ""
                val diagnosticStatus = intent.getStringExtra("remote_diagnostic_status") ?: ""
                val diagnosticSession = intent.getStringExtra("diagnostic_session_id") ?: ""
                // The connection line appears only once at least one attempt was counted, so a
                // fresh session shows just the byte totals.
                val connectionLine = if (attempts > 0) {
                    "\nConexiones: $successes/$attempts · activas $activeConnections · equipos $clients"
                } else ""
                val errorLine = if (error != null) "\nULTIMO ERROR: $error" else ""
                // Only the first 8 characters of the session id are shown, so "abcdef1234567890"
                // appears as "abcdef12"; without a status the whole telemetry line is left out.
                val diagnosticLine = if (diagnosticStatus.isNotEmpty()) {
                    "\nTelemetria: $diagnosticStatus" +
                        if (diagnosticSession.isNotEmpty()) " · sesion ${diagnosticSession.take(8)}" else ""
                } else ""
                tvDataUsage.text = "Datos directos: ${formatBytes(bytes)} · ↑ ${formatBytes(up)} · ↓ ${formatBytes(down)}$connectionLine$errorLine$diagnosticLine"
                // An empty summary from the service falls back to placeholder text, so the views
                // never go blank between updates.
                tvTrafficMonitor.text = traffic.ifEmpty { "Esperando trafico del dispositivo conectado..." }
                tvSshSummary.text = sshSummary.ifEmpty { "○ programmer1   0 activas\n○ programmer3   0 activas\n○ programmer6   0 activas\n○ salpicon      0 activas" }
                // Rebuilt on every broadcast, but written to the view only while the panel is
                // open; the toggle handler copies it in when the panel opens.
                latestTrafficDetails = "PUENTES SSH\n$sshDetails\n\nTRAFICO HTTP\n$trafficDetails"
                if (trafficDetailsVisible) tvTrafficDetails.text = latestTrafficDetails
                return
            }
            // A null intent or a missing extra counts as stopped, which leads to showStopped with
            // a null error and therefore no toast.
            val running = intent?.getBooleanExtra("running", false) ?: false
            if (running) {
                val ssid = intent?.getStringExtra("ssid") ?: ""
                val password = intent?.getStringExtra("password") ?: ""
                val proxyIp = intent?.getStringExtra("proxy_ip") ?: ""
                // Defaults to 8080 when the extra is missing.
                val proxyPort = intent?.getIntExtra("proxy_port", ProxyService.PROXY_PORT) ?: ProxyService.PROXY_PORT
                val candidateIps = intent?.getStringExtra("candidate_ips") ?: ""
                showRunning(ssid, password, proxyIp, proxyPort, candidateIps)
            } else {
                val error = intent?.getStringExtra("error")
                showStopped(error)
            }
        }
    }

    /**
     * If a crash report exists, a plain view with a copy button and the selectable report is built
     * in code, and onCreate returns before the normal layout and its views are set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // ANTI-CRASHEO: Si hubo un error, mostrarlo en pantalla
        super.onCreate(savedInstanceState)
        val app = applicationContext as App
        val crash = app.crashHandler.getLastCrash()
        if (crash != null) {
            // The report is cleared as soon as it is read, so it is shown on a single launch and
            // the next launch opens the normal screen.
            app.crashHandler.clearCrash()
            val layout = LinearLayout(this)
            layout.orientation = LinearLayout.VERTICAL
            layout.setBackgroundColor(0xFF000000.toInt())
            val btnCopy = Button(this).apply {
                text = "COPIAR ERROR AL PORTAPAPELES"
                setOnClickListener {
                    val cm = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    cm.setPrimaryClip(android.content.ClipData.newPlainText("crash", crash))
                    Toast.makeText(this@MainActivity, "Copiado!", Toast.LENGTH_SHORT).show()
                }
            }
            layout.addView(btnCopy)
            val sv = android.widget.ScrollView(this)
            val tv = TextView(this).apply {
                text = crash
                textSize = 10f
                setTextColor(0xFFFF4444.toInt())
                setPadding(16,16,16,16)
                setTextIsSelectable(true)
            }
            sv.addView(tv)
            layout.addView(sv)
            setContentView(layout)
            return
        }
        setContentView(R.layout.activity_main)

        btnToggle = findViewById(R.id.btnToggle)
        btnDiagnostics = findViewById(R.id.btnDiagnostics)
        btnTrafficDetails = findViewById(R.id.btnTrafficDetails)
        cardInfo = findViewById(R.id.cardInfo)
        tvStatus = findViewById(R.id.tvStatus)
        tvDataUsage = findViewById(R.id.tvDataUsage)
        tvSsid = findViewById(R.id.tvSsid)
        tvPassword = findViewById(R.id.tvPassword)
        tvProxyIp = findViewById(R.id.tvProxyIp)
        tvProxyPort = findViewById(R.id.tvProxyPort)
        tvTrafficMonitor = findViewById(R.id.tvTrafficMonitor)
        tvSshSummary = findViewById(R.id.tvSshSummary)
        tvTrafficDetails = findViewById(R.id.tvTrafficDetails)
        tvInstructions = findViewById(R.id.tvInstructions)
        ivQrCode = findViewById(R.id.ivQrCode)
        ivQrCodeWifi = findViewById(R.id.ivQrCodeWifi)
        tvVersion = findViewById(R.id.tvVersion)
        tvVersion.text = "PuenteWiFi · v2026-09-12 02:35"

        // The toggle reads the shared running flag: when running it asks the service to stop,
        // otherwise it goes through the permission and battery chain before starting.
        btnToggle.setOnClickListener {
            if (ProxyService.isRunning) {
                val stopIntent = Intent(this, ProxyService::class.java)
                stopIntent.action = ProxyService.ACTION_STOP
                stopService(stopIntent)
            } else {
                checkPermissionsAndStart()
            }
        }

        btnDiagnostics.setOnClickListener {
            sendDiagnosticNow()
        }
        // Diagnostics stay disabled until updateUI reports a running service, and
        // sendDiagnosticNow checks the flag again.
        btnDiagnostics.isEnabled = false

        btnTrafficDetails.setOnClickListener {
            trafficDetailsVisible = !trafficDetailsVisible
            tvTrafficDetails.visibility = if (trafficDetailsVisible) View.VISIBLE else View.GONE
            btnTrafficDetails.text = if (trafficDetailsVisible) "OCULTAR DETALLES" else "VER DETALLES"
            if (trafficDetailsVisible) tvTrafficDetails.text = latestTrafficDetails
        }

        tvProxyIp.setOnClickListener {
            copyToClipboard("Proxy IP", tvProxyIp.text.toString())
        }

        tvProxyPort.setOnClickListener {
            copyToClipboard("Puerto", tvProxyPort.text.toString())
        }

        // Sets the buttons and card from the current flag before any broadcast arrives, for
        // example when the activity is recreated while the service keeps running.
        updateUI(ProxyService.isRunning)
    }

    /**
     * A new filter is built on each call and covers both actions that statusReceiver tells apart.
     */
    private fun statusIntentFilter() = IntentFilter().apply {
        addAction("com.calvatec.hotspot.STATUS")
        addAction("com.calvatec.hotspot.DATA_USAGE")
    }

    /**
     * The receiver is live only between onResume and onPause, so broadcasts sent while the screen
     * is in the background do not reach this activity.
     */
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            registerReceiver(statusReceiver, statusIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(statusReceiver, statusIntentFilter())
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(statusReceiver)
    }

    /**
     * Collects only the permissions not yet granted; NEARBY_WIFI_DEVICES exists only from API 33,
     * so it is checked there alone.
     */
    private fun checkPermissionsAndStart() {
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES)
                != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.NEARBY_WIFI_DEVICES)
            }
        }

        // With nothing missing, no prompt is shown and the chain goes straight to the battery
        // step.
        if (needed.isEmpty()) {
            requestBatteryExemptionThenStart()
        } else {
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), LOCATION_PERMISSION_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_CODE) {
            // Starting needs every requested permission; an empty result array passes this check,
            // because all on an empty array is true.
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                requestBatteryExemptionThenStart()
                return
            }
        }
        Toast.makeText(this, "Se necesita permiso de ubicacion para el hotspot", Toast.LENGTH_LONG).show()
    }

    // Le pide al usuario la excepcion de optimizacion de bateria y luego inicia el proxy.
    private fun requestBatteryExemptionThenStart() {
        // If the app is already exempt, nothing is shown; otherwise the system dialog is opened
        // and startProxy still runs right away, without waiting for the user's choice.
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            try {
                Toast.makeText(this, "Selecciona \"Permitir\" para que el hotspot no se apague con la pantalla", Toast.LENGTH_LONG).show()
                @Suppress("BatteryLife")
                val intent = Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")
                )
                startActivity(intent)
            } catch (_: Exception) {
                // Si el dialogo no esta disponible, se continua sin la excepcion.
            }
        }
        startProxy()
    }

    /**
     * Shows "Iniciando..." and disables the toggle to block double starts; updateUI enables it
     * again when a status broadcast arrives.
     */
    private fun startProxy() {
        tvStatus.text = "Iniciando..."
        btnToggle.isEnabled = false

        val intent = Intent(this, ProxyService::class.java)
        intent.action = ProxyService.ACTION_START
        startForegroundService(intent)
    }

    /**
     * Called from a running status broadcast; it also writes the shared flag, so a later toggle
     * tap stops the service instead of starting it again.
     */
    private fun showRunning(ssid: String, password: String, proxyIp: String, proxyPort: Int, candidateIps: String) {
        ProxyService.isRunning = true
        updateUI(true)

        tvSsid.text = ssid
        tvPassword.text = password
        tvProxyIp.text = proxyIp
        tvProxyPort.text = proxyPort.toString()

        // The proxy address and port are written into the setup steps and the forwarding table,
        // and the list of other detected addresses comes unchanged from the service's
        // candidate_ips extra.
        tvInstructions.text = "INTERNET DIRECTO + INTRANET POR MONDONGO:\n" +
            "1. Deja Mondongo activo en modo dividido: 10.1.0.0/16\n" +
            "2. iPhone: primer QR instala WiFi y Proxy juntos\n" +
            "3. Android/tablet: segundo QR y configura proxy $proxyIp puerto $proxyPort\n\n" +
            "SSH desde el equipo conectado:\n" +
            "programmer1  $proxyIp:2201 → 10.1.1.53:22\n" +
            "programmer3  $proxyIp:2203 → 10.1.3.53:22\n" +
            "programmer6  $proxyIp:2206 → 10.1.6.53:22\n" +
            "salpicon     $proxyIp:2260 → 10.1.1.60:22\n\n" +
            "El contenido HTTPS y SSH permanece cifrado.\n\n" +
            "Otras IPs detectadas:\n$candidateIps"

        // Generar QR con la URL de pagina que instala perfil WiFi + proxy
        setQrCode(ssid, password, proxyIp, proxyPort)
        // Two codes are made: the first carries a setup page address with the proxy included, and
        // the second carries only the network name and password.
        setWifiOnlyQrCode(ssid, password)
    }

    /**
     * Any failure while encoding or drawing hides the image instead of showing a stale or partial
     * code.
     */
    private fun setQrCode(ssid: String, password: String, proxyIp: String, proxyPort: Int) {
        try {
            // Generar QR con la URL de la pagina que instala el perfil WiFi + proxy
            val encodedSsid = URLEncoder.encode(ssid, "UTF-8")
            val encodedPass = URLEncoder.encode(password, "UTF-8")
            val encodedIp = URLEncoder.encode(proxyIp, "UTF-8")
            val profileUrl = "https://www.profile-host.example/wifi-profile.php?ssid=$encodedSsid&pass=$encodedPass&ip=$encodedIp&port=$proxyPort"

            // The code is drawn at 512 by 512 pixels, one pixel per matrix cell; RGB_565 is enough
            // because only black and white are used.
            val size = 512
            val bitMatrix = QRCodeWriter().encode(profileUrl, BarcodeFormat.QR_CODE, size, size)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }
            ivQrCode.setImageBitmap(bitmap)
            ivQrCode.visibility = View.VISIBLE
        } catch (e: Exception) {
            ivQrCode.visibility = View.GONE
        }
    }

    /**
     * Same drawing as setQrCode for any text and target view; on failure only that target is
     * hidden.
     */
    private fun renderQr(text: String, target: ImageView) {
        try {
            val size = 512
            val bitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
            for (x in 0 until size) for (y in 0 until size) {
                bitmap.setPixel(x, y, if (bitMatrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
            target.setImageBitmap(bitmap)
            target.visibility = View.VISIBLE
        } catch (_: Exception) {
            target.visibility = View.GONE
        }
    }

    /**
     * The backslash is escaped first, so backslashes added by the later replacements are not
     * doubled; "a;b:c" becomes "a\;b\:c".
     */
    private fun escapeWifiQr(value: String): String = value
        .replace("\\", "\\\\")
        .replace(";", "\\;")
        .replace(",", "\\,")
        .replace(":", "\\:")

    private fun setWifiOnlyQrCode(ssid: String, password: String) {
        // The security type is always WPA, and both fields are escaped so a ; in the password
        // cannot end the P field early.
        val wifi = "WIFI:T:WPA;S:${escapeWifiQr(ssid)};P:${escapeWifiQr(password)};;"
        renderQr(wifi, ivQrCodeWifi)
    }

    /**
     * The toast appears only when the service sent an error text.
     */
    private fun showStopped(error: String? = null) {
        ProxyService.isRunning = false
        updateUI(false)
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Posted to the UI thread, and it re-enables the toggle in both states, which ends the
     * disabled state set by startProxy.
     */
    private fun updateUI(running: Boolean) {
        runOnUiThread {
            btnToggle.isEnabled = true
            btnDiagnostics.isEnabled = running
            if (running) {
                btnToggle.text = "DETENER HOTSPOT"
                btnToggle.setBackgroundColor(0xFFC62828.toInt())
                tvStatus.text = "Activo — datos directos del Android"
                cardInfo.visibility = View.VISIBLE
            } else {
                btnToggle.text = "INICIAR HOTSPOT"
                btnToggle.setBackgroundColor(0xFF2E7D32.toInt())
                tvStatus.text = "Inactivo"
                cardInfo.visibility = View.GONE
            }
        }
    }

    /**
     * Copies the text exactly as the view shows it; the proxy fields are empty until a running
     * broadcast has filled them.
     */
    private fun copyToClipboard(label: String, text: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(label, text))
        Toast.makeText(this, "$label copiado", Toast.LENGTH_SHORT).show()
    }

    /**
     * Needs a running service, because the report belongs to that service's session; the intent
     * goes through startService, so the service gets the SEND_DIAGNOSTIC action in onStartCommand.
     */
    private fun sendDiagnosticNow() {
        if (!ProxyService.isRunning) {
            Toast.makeText(this, "Primero inicia el hotspot para crear una sesion.", Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent(this, ProxyService::class.java).apply {
            action = ProxyService.ACTION_SEND_DIAGNOSTIC
        }
        startService(intent)
        Toast.makeText(this, "Enviando reporte directo al servidor...", Toast.LENGTH_SHORT).show()
    }

    /**
     * Uses binary units with fixed decimals: 1536 gives "1.5 KB" and 3145728 gives "3.00 MB";
     * values below 1024, negatives included, are shown as plain bytes.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
        // The 1024L makes the product a Long, so the GB limit is computed in 64 bits and does not
        // overflow.
        bytes < 1024L * 1024 * 1024 -> "%.2f MB".format(bytes / (1024.0 * 1024.0))
        else -> "%.2f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
    }
}
