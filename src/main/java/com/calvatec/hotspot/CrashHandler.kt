/*
 * Saves the thread name and stack trace of an uncaught exception to a file in the app's files
 * directory, then kills the process. On a later run, getLastCrash returns that text until
 * clearCrash deletes the file.
 */
package com.calvatec.hotspot

import android.content.Context

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

class CrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {

    private val crashFile = File(context.filesDir, "crash.txt")

    override fun uncaughtException(t: Thread, e: Throwable) {
        val sw = StringWriter()
        e.printStackTrace(PrintWriter(sw))
        val trace = sw.toString()
        try {
            crashFile.writeText("THREAD: ${t.name}\n\n$trace")
        } catch (_: Exception) { }
        // Write failures are ignored, so the process is still killed even when the trace cannot be
        // saved.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    fun getLastCrash(): String? {
        return if (crashFile.exists()) crashFile.readText() else null
    }

    fun clearCrash() {
        crashFile.delete()
    }
}
