/*
 * Starts and stops an Android local-only Wi-Fi hotspot and exposes its SSID and passphrase. start
 * asks WifiManager for the hotspot and has the system callbacks delivered on the main thread. On
 * success, the reservation is kept and the credentials are read from its configuration, with
 * defaults used when they are missing. Only after that is the caller's callback told. stop closes
 * the held reservation and clears the active flag.
 */
package com.calvatec.hotspot

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

class HotspotManager(private val context: Context) {

    private val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private var hotspotReservation: WifiManager.LocalOnlyHotspotReservation? = null
    var isActive = false
        private set
    var ssid: String = ""
        private set
    var password: String = ""
        private set

    interface HotspotCallback {
        fun onStarted(ssid: String, password: String)
        fun onStopped()
        fun onFailed(reason: Int)
        /**
         * By default, message-only failures (exceptions thrown while requesting the hotspot) are
         * routed to onFailed with reason -1, so implementers need only override onFailed.
         */
        fun onFailedWithMessage(msg: String) {
            onFailed(-1)
        }
    }

    fun start(callback: HotspotCallback) {
        try {
            wifiManager.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation) {
                    hotspotReservation = reservation
                    isActive = true
                    try {
                        // API 30 and above expose SoftApConfiguration. Older releases read the
                        // deprecated WifiConfiguration, which is handled as nullable here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val config = reservation.softApConfiguration
                            ssid = config.ssid ?: "CalvaTec_Hotspot"
                            password = config.passphrase ?: ""
                        } else {
                            @Suppress("DEPRECATION")
                            val config = reservation.wifiConfiguration
                            ssid = config?.SSID ?: "CalvaTec_Hotspot"
                            password = config?.preSharedKey ?: ""
                        }
                    } catch (e: Exception) {
                        ssid = "CalvaTec_Hotspot"
                        password = "ver app"
                        Log.w(TAG, "No se pudo leer config: ${e.message}")
                    }
                    Log.i(TAG, "Hotspot activo: $ssid")
                    callback.onStarted(ssid, password)
                }

                override fun onStopped() {
                    isActive = false
                    Log.i(TAG, "Hotspot detenido")
                    callback.onStopped()
                }

                override fun onFailed(reason: Int) {
                    isActive = false
                    Log.e(TAG, "Hotspot falló: $reason")
                    callback.onFailed(reason)
                }
            }, Handler(Looper.getMainLooper()))
        } catch (e: Exception) {
            Log.e(TAG, "Error iniciando hotspot: ${e.message}")
            callback.onFailedWithMessage("Excepcion: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    fun stop() {
        // Closing the reservation releases the hotspot. stop does not itself invoke the callback's
        // onStopped.
        hotspotReservation?.close()
        hotspotReservation = null
        isActive = false
    }

    companion object {
        private const val TAG = "HotspotManager"
    }
}
