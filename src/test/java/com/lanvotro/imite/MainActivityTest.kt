package com.lanvotro.imite

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startOpensEveryChannelAndInstallsTheCrashHandler() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val app = launch()
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler())
        val dart = app.dart
        val calls = listOf(
            "com.lanvotro.imite/kml_gpx_import" to "consumePendingImport",
            "android_flutter" to "backDesktop",
            "pro_wolo/gnss_observability" to "snapshot",
            "com.lanvotro.imite/track_screen_recorder" to "getAndroidSdkInt",
            "com.lanvotro.imite/health_connect_ext" to "hasExerciseRoutesPermission",
            "com.lanvotro.imite/watch_oauth_callback" to "consumePendingOAuthCallback",
            "com.lanvotro.imite/app_update_installer" to "consumePendingInstallEvent",
        )
        for ((channel, method) in calls) {
            val reply = dart.call(channel, method)
            assertTrue("$channel $method", !reply.notImplemented && reply.errorCode == null)
        }
        assertEquals(35, dart.call("com.lanvotro.imite/track_screen_recorder", "getAndroidSdkInt").value)
        app.pause().stop().destroy()
    }
}
