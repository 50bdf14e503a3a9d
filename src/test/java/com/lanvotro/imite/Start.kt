package com.lanvotro.imite

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, outside the default test run: Android launches MainActivity (with a VIEW Intent of the
 * uri given as -Duri=...), then Dart's start-up pulls what is pending.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val uri = System.getProperty("uri")
        val intent = uri?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        val dart = launch(intent).dart
        println("consumePendingImport -> " + dart.call("com.lanvotro.imite/kml_gpx_import", "consumePendingImport").value)
        println("consumePendingOAuthCallback -> " +
            dart.call("com.lanvotro.imite/watch_oauth_callback", "consumePendingOAuthCallback").value)
    }
}
