/*
 * Runs MainActivity and ProxyService together under Robolectric, with ShadowLocalOnlyHotspot in
 * place of the local-only hotspot. Checks the idle screen, the crash screen, a session started and
 * stopped from the toggle or the notification, a refused permission, the live monitor and the
 * diagnostics button. Robolectric records the service intents the app starts and stops without
 * running them, so the test plays the OS: deliverStartedService hands each started intent to one
 * ProxyService controller, and stopping means destroying that controller and idling the main
 * looper.
 */
package com.calvatec.hotspot

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.calvatec.hotspot.stubs.IngestServer
import com.calvatec.hotspot.stubs.ShadowLocalOnlyHotspot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocalOnlyHotspot::class])
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<ProxyService>? = null

    @Before
    fun notRunning() {
        // isRunning lives on the ProxyService companion and can outlive a test, so it is cleared
        // first; otherwise the activity could open as if a session were running.
        ProxyService.isRunning = false
    }

    @After
    fun stopService() {
        // Destroys any service a test left running, then idles so callbacks it posted to the main
        // looper run before the next test.
        service?.destroy()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Plays the OS: the service intent that the app started is delivered to ProxyService. */
    private fun deliverStartedService() {
        val intent = shadowOf(app).nextStartedService
        // The controller is built once and reused, so a later intent, such as the notification's
        // stop action or the diagnostics request, reaches the same running ProxyService.
        service = (service ?: Robolectric.buildService(ProxyService::class.java, intent).create()).withIntent(intent).startCommand(0, 1)
        idle()
    }

    private fun startHotspot(): MainActivity {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES
        )
        val activity = launch()
        activity.findViewById<Button>(R.id.btnToggle).performClick()
        deliverStartedService()
        return activity
    }

    @Test
    fun opensOnTheIdleScreen() {
        val activity = launch()
        assertEquals("Inactivo", text(activity, R.id.tvStatus))
        val toggle = activity.findViewById<Button>(R.id.btnToggle)
        assertEquals("INICIAR HOTSPOT", toggle.text.toString())
        assertTrue(toggle.isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.btnDiagnostics).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardInfo).visibility)
        assertEquals("PuenteWiFi · v2026-09-12 02:35", text(activity, R.id.tvVersion))
    }

    @Test
    fun showsTheLastCrashOnceAndCopiesIt() {
        (app as App).crashHandler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val crashScreen = launch()
        // The crash screen is a layout whose first child is the copy button and whose second is a
        // container holding the trace text.
        val layout = crashScreen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val copy = layout.getChildAt(0) as Button
        val trace = ((layout.getChildAt(1) as ViewGroup).getChildAt(0) as TextView).text.toString()
        assertTrue(trace.startsWith("THREAD: ") && trace.contains("IllegalStateException: boom"))
        assertEquals("COPIAR ERROR AL PORTAPAPELES", copy.text.toString())
        copy.performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(trace, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // A second launch shows the normal idle screen, so the crash is shown only once.
        assertEquals("Inactivo", text(launch(), R.id.tvStatus))
    }

    @Test
    fun startsAndStopsTheHotspot() {
        val activity = startHotspot()
        assertTrue(text(activity, R.id.tvSsid).startsWith("AndroidShare_"))
        assertEquals(12, text(activity, R.id.tvPassword).length)
        assertEquals("8080", text(activity, R.id.tvProxyPort))
        assertEquals("DETENER HOTSPOT", activity.findViewById<Button>(R.id.btnToggle).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivQrCode).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivQrCodeWifi).visibility)
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("CalvaTec Hotspot activo", notification.extras.getCharSequence("android.title").toString())
        assertEquals("Detener", notification.actions.single().title.toString())
        // The status with the password, and the monitor, reach this app alone.
        val broadcasts = shadowOf(app).broadcastIntents
        assertTrue(broadcasts.isNotEmpty() && broadcasts.all { it.`package` == app.packageName })
        // Both listeners are up: the proxy port and 2201, the port of the programmer1 bridge.
        connectWhenListening(ProxyService.PROXY_PORT).close()
        connectWhenListening(2201).close()

        activity.findViewById<Button>(R.id.btnToggle).performClick()
        // The activity only asks for the service to stop; the test then destroys it as the OS
        // would.
        assertTrue(shadowOf(app).nextStoppedService != null)
        service!!.destroy()
        service = null
        idle()
        assertEquals("Inactivo", text(activity, R.id.tvStatus))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardInfo).visibility)
        // Listeners close on their own threads, so this waits until a connect is refused rather
        // than checking once.
        waitUntil { runCatching { Socket("127.0.0.1", ProxyService.PROXY_PORT).close() }.exceptionOrNull() is ConnectException }
    }

    @Test
    fun notificationStopEndsTheSession() {
        val activity = startHotspot()
        // Sending the stop action's PendingIntent records another started-service intent, which
        // the next line delivers to the same service.
        shadowOf(service!!.get()).lastForegroundNotification.actions.single().actionIntent.send()
        deliverStartedService()
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertFalse(ProxyService.isRunning)
        assertEquals("Inactivo", text(activity, R.id.tvStatus))
        waitUntil { runCatching { Socket("127.0.0.1", 2201).close() }.exceptionOrNull() is ConnectException }
    }

    @Test
    fun refusedPermissionAndHotspotFailureEndStopped() {
        val activity = launch()
        activity.findViewById<Button>(R.id.btnToggle).performClick()
        val prompt = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
            IntArray(prompt.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("Se necesita permiso de ubicacion para el hotspot", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        // The OS restarts the sticky service while the permission is missing: the hotspot refuses.
        service = Robolectric.buildService(ProxyService::class.java,
            Intent(app, ProxyService::class.java).setAction(ProxyService.ACTION_START)).create().startCommand(0, 1)
        idle()
        // The service reports the SecurityException as a toast, then stops itself and clears
        // isRunning, and the activity stays idle.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Excepcion: SecurityException"))
        assertEquals("Inactivo", text(activity, R.id.tvStatus))
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertFalse(ProxyService.isRunning)
    }

    @Test
    fun liveMonitorShowsTrafficAndDetails() {
        val target = EchoPeer()
        val activity = startHotspot()
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", ProxyService.PROXY_PORT))
        // Waits until the proxy listens, since it starts on its own thread after the service
        // starts.
        waitUntil { runCatching { Socket("127.0.0.1", ProxyService.PROXY_PORT).close() }.isSuccess }
        (URL("http://127.0.0.1:${target.port}/monitor").openConnection(proxy) as HttpURLConnection).apply {
            readTimeout = 2_000
            // The echo peer sends the request back instead of a response, so reading the status
            // may fail or time out after 2 s; either way the request has passed through the proxy.
            runCatching { responseCode }
            disconnect()
        }
        target.close()
        // Advances the main looper one second so any screen refresh due in that time runs before
        // the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(text(activity, R.id.tvDataUsage).contains("Conexiones: 1/1"))
        assertTrue(text(activity, R.id.tvTrafficMonitor).contains("→ http://127.0.0.1:${target.port}/monitor"))
        assertTrue(text(activity, R.id.tvSshSummary).startsWith("○ programmer1"))

        val details = activity.findViewById<Button>(R.id.btnTrafficDetails)
        details.performClick()
        val panel = activity.findViewById<TextView>(R.id.tvTrafficDetails)
        assertEquals(View.VISIBLE, panel.visibility)
        assertTrue(panel.text.startsWith("PUENTES SSH") && panel.text.contains("TRAFICO HTTP"))
        assertEquals("OCULTAR DETALLES", details.text.toString())
        details.performClick()
        assertEquals(View.GONE, panel.visibility)

        activity.findViewById<TextView>(R.id.tvProxyIp).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(text(activity, R.id.tvProxyIp), clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun diagnosticsButtonSendsAReportOfTheSession() {
        val ingest = IngestServer()
        System.setProperty("hotspot.diagnostic.endpoint", ingest.endpoint)
        try {
            val idleScreen = launch()
            // The button is disabled on the idle screen, but performClick still runs its listener,
            // which answers with a toast and starts no service.
            idleScreen.findViewById<Button>(R.id.btnDiagnostics).performClick()
            assertEquals("Primero inicia el hotspot para crear una sesion.", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(app).nextStartedService)

            val activity = startHotspot()
            // Starting the hotspot sends a hotspot_started report on its own; waiting for it keeps
            // it apart from the manual report that follows.
            waitUntil { ingest.reports.any { it.getString("phase") == "hotspot_started" } && RemoteDiagnosticReporter.lastStatus.startsWith("RECIBIDO") }
            activity.findViewById<Button>(R.id.btnDiagnostics).performClick()
            // The button asks ProxyService for the report through a started-service intent, which
            // must be delivered like any other.
            deliverStartedService()
            waitUntil { ingest.reports.any { it.getString("phase") == "manual_button" } && RemoteDiagnosticReporter.lastStatus.startsWith("RECIBIDO") }
            val report = ingest.reports.single { it.getString("phase") == "manual_button" }
            // The report carries the token field that the ingest server in this test requires; it
            // answers 401 to a report without one.
            assertEquals("YOUR_INGEST_TOKEN", report.getString("token"))
            assertTrue(report.getString("diagnostic_log").contains("MANUAL diagnostic button pressed"))

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // The telemetry line shows the reporter's last status and the first 8 word characters
            // of the session id.
            val telemetry = Regex("Telemetria: (.*) · sesion (\\w{8})").find(text(activity, R.id.tvDataUsage))!!
            assertEquals("RECIBIDO HTTP 200", telemetry.groupValues[1])
            assertTrue(report.getString("session_id").startsWith(telemetry.groupValues[2]))
        } finally {
            System.setProperty("hotspot.diagnostic.endpoint", "http://127.0.0.1:9/hotspot-diagnostic.php")
            ingest.stop()
        }
    }
}
