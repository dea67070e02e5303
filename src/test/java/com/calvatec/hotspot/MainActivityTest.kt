package com.calvatec.hotspot

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensOnTheIdleScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Inactivo", activity.findViewById<TextView>(R.id.tvStatus).text.toString())
        val toggle = activity.findViewById<Button>(R.id.btnToggle)
        assertEquals("INICIAR HOTSPOT", toggle.text.toString())
        assertTrue(toggle.isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.btnDiagnostics).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardInfo).visibility)
        assertEquals("PuenteWiFi · v2026-09-12 02:35", activity.findViewById<TextView>(R.id.tvVersion).text.toString())
    }
}
