/*
 * Hosts the Flutter engine and wires its platform channels: a file-import channel, a legacy
 * channel that sends the app to the background, a GNSS observability channel, and four helper
 * channels that are attached in configureFlutterEngine and detached in onDestroy. SEND and VIEW
 * intents, from onCreate and onNewIntent, are routed so that watch OAuth callback links go to
 * WatchOAuthCallbackChannel and everything else is treated as a file to import. A content URI is
 * copied into cache/import_inbox and turned into a file URI string. That string is pushed to Dart
 * through "importFile" once Dart has called consumePendingImport; until then only the latest one
 * is held in pendingImportUri. onCreate also installs a process-wide crash handler that appends
 * stack traces to a daily log file and then passes the crash on to the earlier handler.
 */
package com.lanvotro.imite

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import com.lanvotro.imite.trackvideo.TrackScreenRecordChannel
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : FlutterFragmentActivity() {

    private companion object {
        /** The crash handler that this process installed; a recreated activity keeps it. */
        var crashFileHandler: Thread.UncaughtExceptionHandler? = null
    }

    private val CHANNEL = "com.lanvotro.imite/kml_gpx_import"
    private val OBS_CHANNEL = "pro_wolo/gnss_observability"
    private val LEGACY_CHANNEL = "android_flutter"
    /**
     * The import channel and its readiness flag are shared between the channel handler and
     * handleFileUri; the flag is set only by consumePendingImport and is never reset in this
     * class.
     */
    private var channel: MethodChannel? = null
    private var pendingImportUri: String? = null
    private var isImportChannelReady = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "consumePendingImport" -> {
                    // The flag is set before the pending value is handed over, so every later
                    // intent is pushed straight through invokeMethod; the reply is null when
                    // nothing is waiting.
                    isImportChannelReady = true
                    val pending = pendingImportUri
                    // Cleared so the same import is not delivered a second time.
                    pendingImportUri = null
                    result.success(pending)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, LEGACY_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "backDesktop" -> {
                        // The whole task is moved to the background and the activity is not
                        // finished; the reply is always true.
                        moveTaskToBack(true)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, OBS_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "startStatusOnly" -> {
                        result.success(GnssObservability.startStatusOnly(this))
                    }
                    "startDual" -> {
                        // Any Number is accepted, since a Dart int may arrive as Integer or Long;
                        // a missing or non-numeric argument falls back to 5000 ms.
                        val intervalMs = (call.arguments as? Number)?.toLong() ?: 5000L
                        result.success(GnssObservability.startDual(this, intervalMs))
                    }
                    "stopStatusOnly" -> {
                        GnssObservability.stopStatusOnly()
                        result.success(true)
                    }
                    "stop" -> {
                        GnssObservability.stop()
                        result.success(true)
                    }
                    "start" -> {
                        GnssObservability.start(this)
                        result.success(true)
                    }
                    "stopDual" -> {
                        result.success(GnssObservability.stopDual())
                    }
                    "snapshot" -> {
                        result.success(GnssObservability.snapshot())
                    }
                    else -> result.notImplemented()
                }
            }

        TrackScreenRecordChannel.attach(this, flutterEngine.dartExecutor.binaryMessenger)
        HealthConnectExtChannel.attach(this, flutterEngine.dartExecutor.binaryMessenger)
        WatchOAuthCallbackChannel.attach(this, flutterEngine.dartExecutor.binaryMessenger)
        UpdateInstallerChannel.attach(this, flutterEngine.dartExecutor.binaryMessenger)
    }

    override fun onResume() {
        super.onResume()
        UpdateInstallerChannel.onHostResumed(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HealthConnectExtChannel.registerLauncher(this)
        installCrashFileHandler()
        // Handles the launch intent; intents that arrive while the activity already exists come
        // through onNewIntent.
        handleIntent(intent)
    }

    /**
     * 系统录屏授权结果：先交给 [TrackScreenRecordChannel] 处理，未处理的再交给父类。
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The helper returns true when it consumed the result, and then the superclass never sees
        // it.
        if (TrackScreenRecordChannel.handleActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // The helpers are released before super.onDestroy; passing this lets
        // WatchOAuthCallbackChannel ignore the call when another activity has already attached.
        TrackScreenRecordChannel.notifyHostDestroyed(this)
        TrackScreenRecordChannel.detach()
        HealthConnectExtChannel.detach(this)
        WatchOAuthCallbackChannel.detach(this)
        UpdateInstallerChannel.detach(this)
        super.onDestroy()
    }

    /**
     * 兜底文件日志：把 JVM 线程崩溃的栈持久化到
     * Android/data/com.lanvotro.imite/files/logs/crash_<yyyymmdd>.log，便于事后回看。
     */
    private fun installCrashFileHandler() {
        // The previous handler is kept and called after logging, so the normal crash handling
        // still runs. An activity recreated in the same process installs no second handler, and
        // the handler holds the application context, not this activity.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Identity check: if the default handler is already the one this process installed,
        // nothing is installed again, so handlers are not chained onto themselves.
        if (previous != null && previous === crashFileHandler) return
        val appContext = applicationContext
        crashFileHandler = Thread.UncaughtExceptionHandler { thread, throwable ->
            try {
                // getExternalFilesDir can return null, for example when external storage is
                // unavailable; then nothing is written, but the earlier handler still runs.
                val logDir = appContext.getExternalFilesDir(null)?.let { File(it, "logs") }
                if (logDir != null) {
                    if (!logDir.exists()) logDir.mkdirs()
                    val now = Date()
                    // Locale.US keeps ASCII digits. Because "yyyyMMdd" yields eight digits, every
                    // crash on the same day is appended to one crash_<8 digits>.log file.
                    val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(now)
                    val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                    val file = File(logDir, "crash_$day.log")
                    val body = buildString {
                        append(timestamp).append(" [Crash]|source=nativeUncaught|thread=").append(thread.name).append('\n')
                        append(throwable.javaClass.name).append(": ").append(throwable.message ?: "").append('\n')
                        for (frame in throwable.stackTrace) {
                            append("    at ").append(frame.toString()).append('\n')
                        }
                        append("---\n")
                    }
                    file.appendText(body)
                }
            } catch (ignored: Exception) {
                // 这里不能再 throw：失败就让默认 handler 继续。
            }
            // Runs even when logging failed, so the usual crash handling still ends the process.
            previous?.uncaughtException(thread, throwable)
        }
        Thread.setDefaultUncaughtExceptionHandler(crashFileHandler)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val action = intent?.action
        if (action == Intent.ACTION_SEND) {
            // A SEND intent without EXTRA_STREAM is ignored.
            val streamUri: Uri? = intent?.getParcelableExtra(Intent.EXTRA_STREAM)
            streamUri?.let { handleFileUri(it) }
        } else if (action == Intent.ACTION_VIEW) {
            val dataUri: Uri? = intent?.data
            dataUri?.let {
                if (WatchOAuthCallbackChannel.isWatchOAuthCallback(it)) {
                    WatchOAuthCallbackChannel.dispatchCallbackUri(it)
                } else {
                    handleFileUri(it)
                }
            }
        }
    }

    private fun handleFileUri(uri: Uri) {
        // The scheme is compared in lower case; any other scheme, such as http, returns without
        // doing anything.
        val scheme = uri.scheme?.lowercase()
        val resolved: String = try {
            when (scheme) {
                "file" -> uri.toString()
                "content" -> {
                    val cached = cacheContentUriToFile(uri)
                    // The provider's data is copied so that Dart always receives a file URI, never
                    // a content URI.
                    Uri.fromFile(cached).toString()
                }
                else -> return
            }
        } catch (_: Exception) {
            // Any failure while resolving or copying drops the import without any report.
            return
        }
        if (isImportChannelReady && channel != null) {
            channel?.invokeMethod("importFile", resolved)
        } else {
            // A later intent that arrives before Dart is ready overwrites an earlier pending one.
            pendingImportUri = resolved
        }
    }

    private fun cacheContentUriToFile(uri: Uri): File {
        val nameFromProvider = queryDisplayName(uri)
        // Characters that are invalid in file names become underscores, for example "a/b:c.gpx"
        // becomes "a_b_c.gpx"; if the provider gives no name, the current epoch milliseconds are
        // used.
        val safeName = (nameFromProvider ?: System.currentTimeMillis().toString())
            .replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "_")
        val guessedExt = guessExt(uri)
        // The MIME-based extension is added only when the name has no dot: "track" with a MIME
        // type containing "gpx" becomes "track.gpx".
        val fileName = if (safeName.contains('.')) safeName else "$safeName$guessedExt"
        val dir = File(cacheDir, "import_inbox").apply { if (!exists()) mkdirs() }
        // A file with the same name already in the inbox is overwritten.
        val out = File(dir, fileName)
        // If openInputStream returns null, the thrown exception is caught by handleFileUri.
        contentResolver.openInputStream(uri)?.use { input ->
            out.outputStream().use { output -> input.copyTo(output) }
        } ?: throw IllegalStateException("无法打开 content URI 输入流: $uri")

        // Sniffing runs only when neither the display name nor the MIME type supplied an
        // extension.
        if (!out.name.contains('.')) {
            val bySniff = sniffExtensionFromHead(out)
            if (bySniff.isNotEmpty()) {
                val newFile = File(dir, out.name + bySniff)
                // If the rename fails, the file without an extension is returned.
                if (out.renameTo(newFile)) return newFile
            }
        }
        return out
    }

    private fun queryDisplayName(uri: Uri): String? {
        return try {
            contentResolver.query(uri, null, null, null, null)?.use { c: Cursor ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // Only the first row is read; a missing column or an empty cursor gives null.
                if (idx != -1 && c.moveToFirst()) c.getString(idx) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /** 根据 content resolver 返回的 MIME 返回后缀。 */
    private fun guessExt(uri: Uri): String {
        return try {
            val mime = (contentResolver.getType(uri) ?: "").lowercase()
            // The checks run in order, so a type containing "kml" wins over a later match; any
            // type containing "json", including plain application/json, maps to ".geojson", and an
            // empty or unknown type gives "".
            when {
                mime.contains("kml") -> ".kml"
                mime.contains("gpx") -> ".gpx"
                mime.contains("tcx") -> ".tcx"
                mime.contains("ant.fit") || mime == "application/fit" -> ".fit"
                mime.contains("geo+json") || mime.contains("json") -> ".geojson"
                else -> ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * 读文件头做魔数 / 开头字串嗅探，返回扩展名（含点）。
     * FIT 必含 `.FIT` 4 字节在 offset 8，KML 需 `<kml`，GPX 需 `<gpx`。
     */
    private fun sniffExtensionFromHead(file: File): String {
        return try {
            val head = ByteArray(512)
            // A single read of at most 512 bytes; an empty file returns -1 and falls through to
            // "".
            val read = file.inputStream().use { it.read(head) }
            // At least 12 bytes are needed before offsets 8 to 11 can be checked.
            if (read >= 12 &&
                head[8] == 0x2E.toByte() && head[9] == 0x46.toByte() &&
                head[10] == 0x49.toByte() && head[11] == 0x54.toByte()
            ) {
                ".fit"
            } else if (read > 0) {
                // A byte-order mark and leading whitespace are removed and the text is lowercased,
                // so " <GPX" still matches.
                val text = String(head, 0, read, Charsets.UTF_8)
                    .replace("\uFEFF", "")
                    .trimStart()
                    .lowercase()
                // The order matters: text starting with "{" is JSON, and "<trainingcenterdatabase"
                // is checked before "<gpx" and "<kml", so a header containing several of these
                // tags gets the first match.
                when {
                    text.startsWith("{") -> ".geojson"
                    text.contains("<trainingcenterdatabase") -> ".tcx"
                    text.contains("<gpx") -> ".gpx"
                    text.contains("<kml") -> ".kml"
                    else -> ""
                }
            } else ""
        } catch (_: Exception) {
            ""
        }
    }
}
