/*
 * Robolectric tests that play the Dart side of the track screen-recording channel. They call its
 * methods through the launched activity's messenger and read what it pushes on the event channel.
 * Recording follows a fixed order: answerDialog grants capture, startRecording builds the service
 * from the Intent the channel started, event waits for the matching push, and ended waits for the
 * service to stop itself. Encoding works only after addHardwareEncoder registers a surface-input
 * AVC encoder. The other tests cover the screen-on flag, free space, logging, stale-file cleanup
 * and gallery saves.
 */
package com.lanvotro.imite.trackvideo

import android.app.Activity
import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import com.lanvotro.imite.MainActivity
import com.lanvotro.imite.call
import com.lanvotro.imite.dart
import com.lanvotro.imite.idleUntil
import com.lanvotro.imite.launch
import android.net.Uri
import android.provider.MediaStore.Video.Media
import android.view.WindowManager
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class TrackScreenRecordTest {
    private val channel = TrackScreenRecordChannel.METHOD_CHANNEL_NAME
    /**
     * JUnit builds a new instance for each test, so each test gets its own launched activity,
     * event list and temp folder path.
     */
    private val app = launch()
    /**
     * Listening starts when the instance is built, so every event of the test lands in this list.
     * The list is synchronized, so native code can add to it from other threads.
     */
    private val events = app.dart.listenFromDart(TrackScreenRecordChannel.EVENT_CHANNEL_NAME)
    /**
     * Recordings and stale files go in this folder under the app's external files dir. The tests
     * check that files appear only here, or not at all.
     */
    private val tmp = File(app.get().getExternalFilesDir(null), "track_video_tmp")

    /** The capture dialog answers; a grant carries the projection binder, as the system's does. */
    private fun answerDialog(app: ActivityController<MainActivity>, resultCode: Int) {
        assertEquals(true, app.dart.call(channel, "requestPermission").value)
        val request = shadowOf(app.get()).nextStartedActivityForResult
        assertEquals(TrackScreenRecordChannel.REQ_CODE_SCREEN_CAPTURE, request.requestCode)
        // A fake projection binder: every IMediaProjection method that returns boolean answers
        // true, and every other method answers null. Code that turns the binder into a projection
        // interface therefore gets a usable object.
        val projection = object : Binder() {
            override fun queryLocalInterface(descriptor: String): IInterface =
                Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
                    if (m.returnType == java.lang.Boolean.TYPE) true else null
                } as IInterface
        }
        val grant = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection) })
        shadowOf(app.get()).receiveResult(request.intent, resultCode, grant)
    }

    /** Dart starts recording; Android starts the service from the Intent that the channel sent. */
    private fun startRecording(): ServiceController<TrackScreenRecordService> {
        assertEquals(true, app.dart.call(channel, "startRecording").value)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // create() runs onCreate. Then startCommand(0, 1) hands the channel's Intent to
        // onStartCommand with no flags and start id 1.
        return Robolectric.buildService(TrackScreenRecordService::class.java, started).create().startCommand(0, 1)
    }

    /** The service stops itself, and Android destroys it. */
    private fun ended(service: ServiceController<TrackScreenRecordService>) {
        // The service ends on its own after stop, cancel, error or host teardown. Waiting for
        // stopSelf and then checking that foreground was dropped covers all four cases before
        // destroy.
        idleUntil { shadowOf(service.get()).isStoppedBySelf }
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        service.destroy()
    }

    private fun addHardwareEncoder() {
        val name = "c2.vendor.avc.encoder"
        // Advertises a 1920x1080 AVC encoder that accepts surface input, backed by a codec that
        // copies each input buffer to its output. That is enough for the recorder to find and run
        // a hardware encoder.
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(VideoEncoderProfileSelector.MIME_AVC, 1920, 1080))
            .setIsEncoder(true).setColorFormats(intArrayOf(COLOR_FormatSurface)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(caps).build())
        ShadowMediaCodec.addEncoder(name, ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> output.put(input) })
    }

    private fun event(type: String): Map<*, *> {
        // Polls until an event of this type arrives. Earlier events stay in the list, so a second
        // call for the same type returns the first one again.
        idleUntil { events.any { (it as Map<*, *>)["type"] == type } }
        return events.first { (it as Map<*, *>)["type"] == type } as Map<*, *>
    }

    @Test
    fun recordingEndsInAnMp4WithTheAnimationOffset() {
        addHardwareEncoder()
        answerDialog(app, Activity.RESULT_OK)
        assertEquals(true, event("onPermissionResult")["granted"])
        val service = startRecording()
        event("onRecordStarted")
        // Each grant allows one start.
        assertEquals("NO_TOKEN", app.dart.call(channel, "startRecording").errorCode)
        // This gap before markAnimationStart is what the at-least-20 check on
        // animationStartOffsetMs depends on.
        Thread.sleep(20)
        app.dart.call(channel, "markAnimationStart")
        app.dart.call(channel, "stopRecording")
        val stopped = event("onRecordStopped")
        val file = File(stopped["path"] as String)
        // The finished recording must land in the temp folder, not anywhere else.
        assertEquals(tmp, file.parentFile)
        assertTrue(file.name.endsWith(".mp4") && file.exists())
        assertTrue(stopped["animationStartOffsetMs"] as Long >= 20)
        ended(service)
    }

    @Test
    fun aDeniedGrantStartsNothing() {
        answerDialog(app, Activity.RESULT_CANCELED)
        assertEquals(false, event("onPermissionResult")["granted"])
        assertEquals("NO_TOKEN", app.dart.call(channel, "startRecording").errorCode)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }

    @Test
    fun cancelAndTheHostsEndLeaveNoFile() {
        addHardwareEncoder()
        answerDialog(app, Activity.RESULT_OK)
        val cancelled = startRecording()
        event("onRecordStarted")
        app.dart.call(channel, "cancelRecording")
        ended(cancelled)
        // The cancelled start used up the first grant, so a new grant is needed.
        answerDialog(app, Activity.RESULT_OK)
        val service = startRecording()
        event("onRecordStarted")
        // Tearing down the host activity mid-recording must also end the service, without keeping
        // its file.
        app.pause().stop().destroy()
        ended(service)
        // listFiles returns null if the folder was never made; that counts as zero files.
        assertEquals(0, tmp.listFiles()?.size ?: 0)
        // Neither cancel nor teardown reports a finished recording.
        assertFalse(events.any { (it as Map<*, *>)["type"] == "onRecordStopped" })
    }

    @Test
    fun noHardwareEncoderIsReported() {
        // No encoder is registered here, so the service reports ENCODER_UNSUPPORTED and still
        // stops itself.
        answerDialog(app, Activity.RESULT_OK)
        val service = startRecording()
        assertEquals("ENCODER_UNSUPPORTED", event("onRecordError")["code"])
        ended(service)
    }

    @Test
    fun keepScreenOnFreeSpaceAndDiagnostics() {
        val flags = { app.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        app.dart.call(channel, "setKeepScreenOn", true)
        assertTrue(flags() != 0)
        // The string "true" is not a Boolean and switches the flag off. Only a real Boolean true
        // keeps the screen on.
        app.dart.call(channel, "setKeepScreenOn", "true")
        assertEquals(0, flags())
        assertTrue(app.dart.call(channel, "getFreeDiskSpaceBytes").value as Long > 0)
        app.dart.call(channel, "logDiag", "frame 12 captured")
        assertTrue(ShadowLog.getLogsForTag(TrackScreenRecordChannel.TAG).any { it.msg == "frame 12 captured" })
    }

    @Test
    fun cleanupDeletesOnlyFilesOverAnHourOld() {
        tmp.mkdirs()
        val old = File(tmp, "old.mp4").apply { writeText("old") }
        // Backdated 61 minutes, just past the one-hour limit. The call returns the number of files
        // deleted, which is 1 here because the fresh file is kept.
        old.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000L)
        val fresh = File(tmp, "fresh.mp4").apply { writeText("fresh") }
        assertEquals(1, app.dart.call(channel, "cleanupStaleFiles").value)
        assertFalse(old.exists())
        assertTrue(fresh.exists())
    }

    @Test
    fun saveToGalleryPublishesTheVideoThroughMediaStore() {
        val video = File(app.get().cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)) }
        // The colon in the given name becomes a hyphen, both in the stored display name and in the
        // returned display path.
        val saved = app.dart.call(channel, "saveToGallery", mapOf("path" to video.path, "displayName" to "ride:1.mp4")).value as Map<*, *>
        assertEquals("Movies/WOLO/ride-1.mp4", saved["displayPath"])
        val row = Uri.parse(saved["uri"] as String)
        val resolver = app.get().contentResolver
        assertArrayEquals(video.readBytes(), resolver.openInputStream(row)!!.readBytes())
        val columns = arrayOf(Media.DISPLAY_NAME, Media.MIME_TYPE, Media.RELATIVE_PATH, Media.IS_PENDING)
        resolver.query(row, columns, null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            // IS_PENDING "0" shows the row was published rather than left pending. The bytes read
            // back match the source file exactly.
            assertEquals(listOf("ride-1.mp4", "video/mp4", "Movies/WOLO", "0"), columns.indices.map { c.getString(it) })
        }

        // A blank path is rejected as invalid arguments. Next, a zero-byte file makes the save
        // fail.
        assertEquals("INVALID_ARGS", app.dart.call(channel, "saveToGallery", mapOf("path" to " ")).errorCode)
        val empty = File(tmp.apply { mkdirs() }, "empty.mp4").apply { writeBytes(ByteArray(0)) }
        assertEquals("SAVE_GALLERY_FAILED", app.dart.call(channel, "saveToGallery", mapOf("path" to empty.path)).errorCode)
    }
}
