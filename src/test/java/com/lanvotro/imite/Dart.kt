package com.lanvotro.imite

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helper: Android launches MainActivity, and these play the Dart side on its messenger. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val ActivityController<MainActivity>.dart: BinaryMessenger
    get() = get().flutterEngine!!.dartExecutor.binaryMessenger

/** Runs the main looper until [done] holds, while other threads finish their part. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out waiting for the native side", System.currentTimeMillis() < deadline)
        Thread.sleep(5)
    }
}

/** Dart's call, answered (perhaps later, from a coroutine or another thread). */
fun BinaryMessenger.call(channel: String, method: String, arguments: Any? = null): BinaryMessenger.Reply =
    callFromDart(channel, method, arguments).also { reply -> idleUntil { reply.done } }
