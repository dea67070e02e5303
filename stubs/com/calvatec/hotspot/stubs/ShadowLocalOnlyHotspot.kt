/*
 * Stand-in for the phone's Wi-Fi hardware, which is a device and is not rebuilt here: a Robolectric
 * shadow of WifiManager whose startLocalOnlyHotspot answers as a device does. It refuses a caller
 * without the location permission (and, from API 33, the nearby-Wi-Fi one) with SecurityException,
 * and otherwise posts onStarted on the given handler with a reservation that holds a generated
 * SSID and a random WPA2 passphrase. Registered with @Config(shadows = [ShadowLocalOnlyHotspot::class]).
 */
package com.calvatec.hotspot.stubs

import android.Manifest
import android.content.pm.PackageManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiManager
import java.security.SecureRandom

@Implements(WifiManager::class)
class ShadowLocalOnlyHotspot : ShadowWifiManager() {

    @RealObject
    private lateinit var realManager: WifiManager

    @Implementation
    protected fun startLocalOnlyHotspot(callback: WifiManager.LocalOnlyHotspotCallback, handler: Handler?) {
        val app = RuntimeEnvironment.getApplication()
        val required = listOfNotNull(
            Manifest.permission.ACCESS_FINE_LOCATION,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES else null
        )
        required.firstOrNull { app.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }?.let {
            throw SecurityException("UID ${app.applicationInfo.uid} does not have $it.")
        }
        val random = SecureRandom()
        val alphabet = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val config = SoftApConfiguration.Builder()
            .setSsid("AndroidShare_%04d".format(random.nextInt(10_000)))
            .setPassphrase(
                (1..12).map { alphabet[random.nextInt(alphabet.length)] }.joinToString(""),
                SoftApConfiguration.SECURITY_TYPE_WPA2_PSK
            )
            .build()
        val reservation = realManager.LocalOnlyHotspotReservation(config)
        (handler ?: Handler(Looper.getMainLooper())).post { callback.onStarted(reservation) }
    }
}
