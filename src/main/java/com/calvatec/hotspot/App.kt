/*
 * Installs CrashHandler as the process-wide default handler, so uncaught exceptions on threads
 * without their own handler get recorded.
 */
package com.calvatec.hotspot

import android.app.Application

class App : Application() {
    lateinit var crashHandler: CrashHandler

    override fun onCreate() {
        super.onCreate()
        crashHandler = CrashHandler(this)
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }
}
