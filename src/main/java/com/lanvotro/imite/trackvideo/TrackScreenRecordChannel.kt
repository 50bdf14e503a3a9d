/*
 * Connects the Flutter side to Android screen recording through one method channel and one event
 * channel. The flow is requestPermission, then the system consent dialog, then
 * handleActivityResult, which stores a one-shot projection token, then startRecording, which hands
 * that token to TrackScreenRecordService as a foreground service. Later calls reach the running
 * service through its static getInstance. The singleton keeps the host activity, the event sink
 * and the pending token as shared state; attach must run before any Dart call and detach clears
 * all of it. Results go back on the main thread, and gallery saves run on a single background
 * thread.
 */
package com.lanvotro.imite.trackvideo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors

/**
 * Flutter 侧 MethodChannel / EventChannel 注册入口（Android 端）。
 *
 *   - MethodChannel：`com.lanvotro.imite/track_screen_recorder`
 *   - EventChannel ：`com.lanvotro.imite/track_screen_recorder_events`
 *
 * MethodChannel 方法：
 *   - requestPermission()                       -> startActivityForResult
 *   - startRecording()                          -> start TrackScreenRecordService
 *   - stopRecording()                           -> service.stop()
 *   - cancelRecording()                         -> service.cancel()
 *   - getFreeDiskSpaceBytes()                   -> 剩余磁盘字节数
 *   - cleanupStaleFiles()                       -> 清理临时目录中超过 1 小时的残留文件
 *   - setKeepScreenOn(Boolean)                  -> 控制 Activity keep screen on
 *   - markAnimationStart()                      -> service.markAnimationStart()
 *   - saveToGallery(path, displayName)   -> { uri, displayPath } 将应用内视频写入系统相册使用
 *   - getAndroidSdkInt()                     -> Android 系统版本（整数）
 *   - logDiag(msg)              -> 接收 Dart 侧采集链路诊断日志并写入系统日志（logcat tag=TrackVideo）
 *
 * EventChannel 事件：
 *   - onPermissionResult(granted)    -> 屏幕录制授权结果
 *   - onRecordStarted()              -> TrackScreenRecordService 已开始录制
 *   - onRecordStopped(path, animationStartOffsetMs) -> 录制完成的 mp4 路径；动画起点在视频中的毫秒偏移，未标记为 -1
 *   - onRecordError(code, message)   -> 录制失败（ENCODER_UNSUPPORTED、PROJECTION_UNAVAILABLE、START_FAILED、RECORD_FAILED）
 */
object TrackScreenRecordChannel {
    const val TAG = "TrackVideo"
    const val METHOD_CHANNEL_NAME = "com.lanvotro.imite/track_screen_recorder"
    const val EVENT_CHANNEL_NAME = "com.lanvotro.imite/track_screen_recorder_events"
    /**
     * Request code for the consent dialog; handleActivityResult only handles results that carry
     * this same value.
     */
    const val REQ_CODE_SCREEN_CAPTURE = 9101

    /**
     * Set by onListen and cleared by onCancel or detach; while it is null, emit drops events
     * without reporting anything.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Used to send both events and async method results back on the main thread, where Flutter
     * channel replies belong.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so gallery saves run one at a time in the order they were submitted.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    private var activity: Activity? = null

    // Int.MIN_VALUE 表示当前没有待用的授权 token
    private var pendingResultCode: Int = Int.MIN_VALUE
    /**
     * Always set or cleared together with pendingResultCode; both must be present for
     * startRecording to proceed.
     */
    private var pendingResultData: Intent? = null

    /**
     * Calling this again builds new channels on the messenger and replaces the earlier handlers;
     * the activity is kept for permission dialogs, window flags and directory lookups.
     */
    fun attach(activity: Activity, messenger: BinaryMessenger) {
        this.activity = activity

        MethodChannel(messenger, METHOD_CHANNEL_NAME).setMethodCallHandler { call, result ->
            handleMethodCall(call, result)
        }

        EventChannel(messenger, EVENT_CHANNEL_NAME).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    /**
     * Drops the stored token, so consent granted to a previous activity cannot start a recording
     * after a later attach.
     */
    fun detach() {
        activity = null
        pendingResultCode = Int.MIN_VALUE
        pendingResultData = null
        eventSink = null
    }

    /**
     * Returns false for other request codes so the host can pass them on. The token is stored only
     * when the user approved and data is non-null; any other outcome clears a previously stored
     * token.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQ_CODE_SCREEN_CAPTURE) return false
        if (resultCode == Activity.RESULT_OK && data != null) {
            pendingResultCode = resultCode
            pendingResultData = data
            emit(mapOf("type" to "onPermissionResult", "granted" to true))
        } else {
            pendingResultCode = Int.MIN_VALUE
            pendingResultData = null
            emit(mapOf("type" to "onPermissionResult", "granted" to false))
        }
        return true
    }

    /**
     * 宿主销毁时的清理接入点。
     *
     * 若录制服务仍在运行，则调用 [TrackScreenRecordService.cancel] 释放录制资源。
     *
     * 注意：本方法仅清理 native 资源，**不**清理 Dart 业务态。
     */
    fun notifyHostDestroyed(context: Context) {
        // Failures are logged and swallowed so host teardown carries on; when no service instance
        // exists, nothing is cancelled.
        try {
            val svc = TrackScreenRecordService.getInstance()
            if (svc != null) {
                svc.cancel()
            } else {
                Log.i(TAG, "Channel: host destroyed, no active record service")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Channel: notifyHostDestroyed failed", e)
        }
    }

    fun emit(event: Map<String, Any?>) {
        // Each event is posted rather than sent inline, so it can be called from the service or
        // from worker threads.
        mainHandler.post {
            try {
                eventSink?.success(event)
            } catch (e: Exception) {
                Log.e(TAG, "Channel: emit failed", e)
            }
        }
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The activity is read once so that every branch of this call works with the same
        // reference.
        val host = activity

        when (call.method) {
            "requestPermission" -> {
                // A finishing activity cannot reliably show the consent dialog, so it is rejected
                // the same way as a missing one.
                if (host == null || host.isFinishing) {
                    result.error("NO_ACTIVITY", "host activity unavailable", null)
                    return
                }
                try {
                    val mgr = host.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // Android 14+：使用 MediaProjectionConfig 限定默认主屏，
                        // 不让用户在授权弹窗中只选择单个应用窗口。
                        val config = MediaProjectionConfig
                            .createConfigForDefaultDisplay()
                        mgr.createScreenCaptureIntent(config)
                    } else {
                        // Android 14 以下无需额外参数。
                        mgr.createScreenCaptureIntent()
                    }
                    // Success here only means the dialog was launched; whether consent was given
                    // arrives later as an onPermissionResult event.
                    host.startActivityForResult(intent, REQ_CODE_SCREEN_CAPTURE)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Channel: requestPermission failed", e)
                    result.error("INTENT_FAILED", e.message, null)
                }
            }
            "startRecording" -> {
                // The token is copied into locals before checking, and Int.MIN_VALUE or a null
                // intent both count as no token.
                val resultCode = pendingResultCode
                val resultData = pendingResultData
                if (host == null || resultCode == Int.MIN_VALUE || resultData == null) {
                    result.error("NO_TOKEN", "no pending projection permission token", null)
                    return
                }
                try {
                    val intent = Intent(host, TrackScreenRecordService::class.java).apply {
                        action = TrackScreenRecordService.ACTION_START
                        putExtra(TrackScreenRecordService.EXTRA_RESULT_CODE, resultCode)
                        putExtra(TrackScreenRecordService.EXTRA_RESULT_DATA, resultData)
                    }
                    // token 只用一次
                    pendingResultCode = Int.MIN_VALUE
                    pendingResultData = null
                    // Success only means the service start was requested; recording status comes
                    // later as onRecordStarted or onRecordError events.
                    host.startForegroundService(intent)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Channel: startRecording failed", e)
                    result.error("START_FAILED", e.message, null)
                }
            }
            "markAnimationStart" -> {
                // With no running service this is a no-op that still reports success, and the same
                // holds for stop and cancel below.
                TrackScreenRecordService.getInstance()?.markAnimationStart()
                result.success(true)
            }
            "stopRecording" -> {
                TrackScreenRecordService.getInstance()?.stop()
                result.success(true)
            }
            "cancelRecording" -> {
                TrackScreenRecordService.getInstance()?.cancel()
                result.success(true)
            }
            "setKeepScreenOn" -> {
                // A null host also makes this check true, so the code below can use host.window
                // directly.
                if (host?.window == null) {
                    result.error("NO_ACTIVITY", "host activity unavailable", null)
                    return
                }
                // Only a Boolean true argument sets the flag; false, null or any other value
                // clears it.
                if (call.arguments == true) {
                    host.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    host.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                result.success(true)
            }
            "getFreeDiskSpaceBytes" -> {
                try {
                    // Uses the app's external files directory first, then the cache directory;
                    // with no activity it replies null and returns early.
                    val baseDir: File = host?.getExternalFilesDir(null)
                        ?: host?.cacheDir
                        ?: run {
                            result.success(null)
                            return
                        }
                    // The directory is created first because File.usableSpace reports 0 for a path
                    // that does not exist.
                    if (!baseDir.exists()) baseDir.mkdirs()
                    val free = baseDir.usableSpace
                    result.success(free)
                } catch (e: Exception) {
                    result.error("DISK_CHECK_FAILED", e.message, null)
                }
            }
            "cleanupStaleFiles" -> {
                try {
                    val baseDir: File = host?.getExternalFilesDir(null)
                        ?: host?.cacheDir
                        ?: run {
                            result.success(0)
                            return
                        }
                    // Only this subdirectory is scanned; files elsewhere in baseDir are never
                    // touched.
                    val cacheSubdir = File(baseDir, "track_video_tmp")
                    // 60 × 60 × 1000 = 3,600,000 ms, so only files last modified more than one
                    // hour ago qualify.
                    val cutoff = System.currentTimeMillis() - 60L * 60L * 1000L  // 1h
                    var cleaned = 0
                    if (cacheSubdir.exists()) {
                        // listFiles can return null, which counts as nothing to clean; directories
                        // are skipped, and only deletes that succeed are counted.
                        cacheSubdir.listFiles()?.forEach { f ->
                            if (f.isFile && f.lastModified() < cutoff && f.delete()) cleaned += 1
                        }
                    }
                    result.success(cleaned)
                } catch (e: Exception) {
                    result.error("CLEANUP_FAILED", e.message, null)
                }
            }
            "saveToGallery" -> {
                if (host == null) {
                    result.error("NO_ACTIVITY", "host activity unavailable", null)
                    return
                }
                val path = call.argument<String>("path")
                val displayName = call.argument<String>("displayName")
                if (path.isNullOrBlank()) {
                    result.error("INVALID_ARGS", "path is required", null)
                    return
                }
                // The application context is captured so the background work does not depend on
                // the activity staying alive.
                val appCtx = host.applicationContext
                // The save runs off the main thread, and both the success and the error reply are
                // posted back to the main handler.
                ioExecutor.execute {
                    try {
                        val saved = VideoGallerySaver.saveVideo(appCtx, path, displayName)
                        mainHandler.post {
                            result.success(
                                mapOf(
                                    "uri" to saved.uri,
                                    "displayPath" to saved.displayPath,
                                ),
                            )
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Channel: saveToGallery failed", e)
                        mainHandler.post {
                            // Falls back to the exception class name when there is no message, so
                            // Dart always gets a non-null error text.
                            result.error("SAVE_GALLERY_FAILED", e.message ?: e.javaClass.simpleName, null)
                        }
                    }
                }
            }
            "getAndroidSdkInt" -> {
                result.success(Build.VERSION.SDK_INT)
            }
            "logDiag" -> {
                // 接收 Dart 侧采集链路诊断日志并写入系统日志（tag=TrackVideo）。诊断日志
                // 不影响主流程，不做异常冒泡；参数非法时静默丢弃。
                val msg = call.arguments as? String
                if (!msg.isNullOrBlank()) {
                    Log.i(TAG, msg)
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }
}
