package com.lanvotro.imite

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startOpensEveryChannelAndInstallsTheCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null) // as in a new process: no handler yet
        val app = launch()
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler())
        val calls = listOf(
            "com.lanvotro.imite/kml_gpx_import" to "consumePendingImport",
            "android_flutter" to "getAndroidSdkInt",
            "pro_wolo/gnss_observability" to "snapshot",
            "com.lanvotro.imite/track_screen_recorder" to "getAndroidSdkInt",
            "com.lanvotro.imite/health_connect_ext" to "hasExerciseRoutesPermission",
            "com.lanvotro.imite/watch_oauth_callback" to "consumePendingOAuthCallback",
            "com.lanvotro.imite/app_update_installer" to "consumePendingInstallEvent",
        )
        for ((channel, method) in calls) {
            val reply = app.dart.call(channel, method)
            // The legacy channel knows one method only: its handler says so, as Flutter's would.
            assertEquals("$channel $method", channel == "android_flutter", reply.notImplemented)
            assertEquals(null, reply.errorCode)
        }
        assertEquals(35, app.dart.call("com.lanvotro.imite/track_screen_recorder", "getAndroidSdkInt").value)
    }

    @Test
    fun backDesktopMovesTheTaskToTheBack() {
        val app = launch()
        assertEquals(true, app.dart.call("android_flutter", "backDesktop").value)
        assertTrue(shadowOf(app.get()).isTaskMovedToBack)
    }

    @Test
    fun anUncaughtCrashIsAppendedToTodaysLogAndHandedOn() {
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            val activity = launch().get()
            val handler = Thread.getDefaultUncaughtExceptionHandler()!!
            val thread = Thread.currentThread()
            handler.uncaughtException(thread, IllegalStateException("first"))
            handler.uncaughtException(thread, RuntimeException())
            val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
            val log = File(activity.getExternalFilesDir(null), "logs/crash_$day.log").readText()
            assertTrue(log, log.contains(" [Crash]|source=nativeUncaught|thread=${thread.name}\n" +
                "java.lang.IllegalStateException: first\n    at "))
            assertTrue(log, log.contains("---\n") && log.contains("java.lang.RuntimeException: \n"))
            assertEquals(2, handedOn.size)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }
}
