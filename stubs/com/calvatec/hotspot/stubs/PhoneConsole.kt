/*
 * The start command's phone, a stand-in for the device, its OS and its user (run by stubs/start; not a
 * test). It runs the real app inside Robolectric with the Wi-Fi stand-in and the ingest-server
 * stand-in: launches App and MainActivity as Android does, creates ProxyService for each started-service
 * intent and destroys it on stopService or stopSelf, idles the main looper in real time, and takes the
 * user's commands one per line from standard input, printing the screen after each.
 */
package com.calvatec.hotspot.stubs

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.calvatec.hotspot.MainActivity
import com.calvatec.hotspot.ProxyService
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocalOnlyHotspot::class])
class PhoneConsole {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: ActivityController<MainActivity>
    private var service: ServiceController<ProxyService>? = null
    private var startId = 0
    private var lastIdle = System.nanoTime()
    private var answeredPrompt: ShadowActivity.PermissionsRequest? = null
    private var openedActivity = ""

    @Test
    fun run() {
        val ingest = if (System.getProperty("hotspot.diagnostic.endpoint") == null) IngestServer() else null
        ingest?.let { System.setProperty("hotspot.diagnostic.endpoint", it.endpoint) }
        println("diagnostics endpoint: ${System.getProperty("hotspot.diagnostic.endpoint")}")
        println("commands: tap <id or text>, allow, deny, notification-stop, wait <s>, screen, crash, restart, quit")
        val lines = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put("quit")
        }.apply { isDaemon = true }.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        printScreen()
        while (true) {
            val line = lines.poll(1, TimeUnit.SECONDS)
            idle()
            if (line.isNullOrBlank()) continue
            val command = line.trim().substringBefore(' ')
            val argument = line.trim().substringAfter(' ', "")
            println("> ${line.trim()}")
            when (command) {
                "tap" -> tap(argument)
                "allow", "deny" -> answerPrompt(command == "allow")
                "notification-stop" -> notificationStop()
                "wait" -> repeat(argument.toIntOrNull() ?: 1) { Thread.sleep(1000); idle() }
                "screen" -> Unit
                "crash" -> Thread { throw IllegalStateException("crash requested from the console") }.apply { start(); join() }
                "restart" -> { activity.pause().stop().destroy(); activity = Robolectric.buildActivity(MainActivity::class.java).setup() }
                "quit" -> break
                else -> println("unknown command: $command")
            }
            idle()
            printScreen()
        }
        activity.pause().stop().destroy()
        service?.destroy()
        ingest?.stop()
    }

    /** Runs what the main looper has due since the last idle, then plays the OS for the service. */
    private fun idle() {
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastIdle))
        lastIdle = now
        val shadowApp = shadowOf(app)
        while (true) {
            if (shadowApp.nextStoppedService != null || service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
                service?.destroy()
                service = null
                continue
            }
            val intent = shadowApp.nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(ProxyService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tap(target: String) {
        val current = activity.get()
        val id = current.resources.getIdentifier(target, "id", current.packageName)
        val view = (if (id != 0) current.findViewById<View>(id) else null)
            ?: views(current.window.decorView).firstOrNull { it is TextView && it.text.toString().equals(target, true) }
        // performClick runs a view's click listener even when the view is disabled, while on
        // Android a disabled view ignores a real touch, so tap can press buttons a user could not.
        if (view == null) println("no view $target") else view.performClick()
    }

    private fun answerPrompt(allow: Boolean) {
        val current = activity.get()
        val request = shadowOf(current).lastRequestedPermission
        if (request == null || request === answeredPrompt) return println("no permission prompt")
        answeredPrompt = request
        val permissions = request.requestedPermissions
        // One answer is applied to every requested permission, while the Android location prompt
        // can also grant approximate location alone, which this console cannot give.
        if (allow) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        current.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    }

    private fun notificationStop() {
        val notification = service?.let { shadowOf(it.get()).lastForegroundNotification }
        val action = notification?.actions?.firstOrNull { it.title == "Detener" }
        if (action == null) println("no notification action Detener") else action.actionIntent.send()
    }

    private fun views(view: View): List<View> =
        if (view.visibility != View.VISIBLE) emptyList()
        else listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun printScreen() {
        val current: Activity = activity.get()
        println("----- screen -----")
        printViews(current.findViewById(android.R.id.content))
        // Robolectric keeps the latest toast, so the same text is printed after every later
        // command, while on a device a toast disappears after a few seconds.
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        shadowOf(current).nextStartedActivity?.let { openedActivity = "${it.action} ${it.data ?: ""}" }
        if (openedActivity.isNotEmpty()) println("opened activity: $openedActivity")
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.let {
            println("clipboard: ${it.getItemAt(0).text}")
        }
        service?.let { shadowOf(it.get()).lastForegroundNotification }?.let { n ->
            val extras = n.extras
            println("notification: ${extras.getCharSequence("android.title")} | ${extras.getCharSequence("android.text")}" +
                (n.actions?.joinToString("") { " [${it.title}]" } ?: ""))
        }
        println("------------------")
    }

    private fun printViews(view: View) {
        val name = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        when {
            view.visibility != View.VISIBLE -> if (name.isNotEmpty()) println("[$name] (hidden)")
            view is TextView -> println("[$name${if (view.isEnabled) "" else " disabled"}] ${view.text}")
            view is ImageView -> println("[$name] QR: ${decodeQr(view)}")
            view is ViewGroup -> (0 until view.childCount).forEach { printViews(view.getChildAt(it)) }
        }
    }

    private fun decodeQr(view: ImageView): String {
        val bitmap = (view.drawable as? BitmapDrawable)?.bitmap ?: return "(no image)"
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return runCatching {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        }.getOrElse { "(unreadable: ${it.javaClass.simpleName})" }
    }
}
