/*
 * Connects the Dart update flow to Android's PackageInstaller: a method channel answers precheck,
 * install, permission, settings and cache-space calls, and an event channel streams install
 * progress back as maps. An install clears leftover state, streams the APK into a new session on
 * the IO dispatcher and commits it with a broadcast PendingIntent aimed at UpdateInstallReceiver.
 * handlePendingUserAction and handleInstallStatus turn installer statuses into events on the main
 * thread. All state sits in this singleton: pendingEvent buffers the latest event while no
 * listener exists, and pendingConfirmIntent holds a confirmation screen until onHostResumed can
 * launch it. attach must run before any channel call; detach releases the channels and the
 * coroutine scope.
 */
package com.lanvotro.imite

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.Lifecycle
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 自管原生安装通道。
 *
 *  - MethodChannel `com.lanvotro.imite/app_update_installer`：
 *    方法：`precheckApk` | `installApk` | `canRequestPackageInstalls` | `openUnknownSourceSettings` |
 *    `getCacheAvailableBytes` | `consumePendingInstallEvent`。
 *  - EventChannel `com.lanvotro.imite/app_update_installer_events`：把 PackageInstaller 状态回调以事件形式发给 Dart 侧。
 *  - 安装执行走 `PackageInstaller.Session` 流式写入。
 *  - 预检时比对已安装包与新包的证书。
 */
internal object UpdateInstallerChannel {

    /**
     * The channel names must equal the ones the Dart side opens, or calls and events never meet.
     */
    private const val METHOD_CHANNEL_NAME = "com.lanvotro.imite/app_update_installer"
    private const val EVENT_CHANNEL_NAME = "com.lanvotro.imite/app_update_installer_events"
    private const val TAG = "UpdateInstaller"

    @field:SuppressLint("StaticFieldLeak")
    private var appContext: Context? = null

    /**
     * A weak reference, so the singleton does not keep a destroyed activity alive; attach and
     * every onHostResumed replace it, and detach compares against it.
     */
    @field:SuppressLint("StaticFieldLeak")
    private var ownerActivity: WeakReference<FlutterFragmentActivity>? = null

    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Main-dispatched scope with a SupervisorJob, so one failing launch does not cancel the
     * others; null means detached, and the channel handlers check that before launching work.
     */
    private var scope: CoroutineScope? = null
    /**
     * Installer callbacks are posted here so that eventSink and the pending fields are only
     * touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 内存缓冲最后一次安装事件。
     * EventSink 未就绪时暂存，建立 EventChannel 监听或调用 `consumePendingInstallEvent` 时取走，避免丢失事件。
     */
    internal var pendingEvent: Map<String, Any?>? = null

    /**
     * 宿主 Activity 不在前台时暂存的系统安装确认 Intent 及其 Session ID，等待 [onHostResumed] 拉起。
     */
    private var pendingConfirmIntent: Intent? = null
    /**
     * -1 means no confirmation screen is stashed; it is reset together with pendingConfirmIntent.
     */
    private var pendingConfirmSessionId: Int = -1

    /**
     * Can run again for a new activity or engine; each run rebinds both channels to the given
     * messenger and replaces the owner and the scope.
     */
    fun attach(activity: FlutterFragmentActivity, messenger: BinaryMessenger) {
        ownerActivity = WeakReference(activity)
        val ctx = activity.applicationContext
        appContext = ctx
        // Cancelling the previous scope first stops coroutines from an earlier attach, so they
        // never reply through an old messenger.
        scope?.cancel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        methodChannel = MethodChannel(messenger, METHOD_CHANNEL_NAME).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "precheckApk" -> {
                        // The path may arrive as the bare argument or under the "apkPath" key of a
                        // map argument.
                        val apkPath = call.arguments as? String ?: call.argument<String>("apkPath")
                        // A blank path is answered as a normal result with reason file_missing, so
                        // Dart always reads the same map shape from precheck.
                        if (apkPath.isNullOrBlank()) {
                            result.success(mapOf("ok" to false, "reason" to "file_missing"))
                            return@setMethodCallHandler
                        }
                        val lifecycleScope = scope
                        if (lifecycleScope == null) {
                            result.success(mapOf("ok" to false, "reason" to "channel_detached"))
                            return@setMethodCallHandler
                        }
                        // The file and PackageManager reads run on IO, and the reply is sent back
                        // on Main because the scope uses Dispatchers.Main.
                        lifecycleScope.launch {
                            val resultMap = withContext(Dispatchers.IO) {
                                precheckApk(ctx, apkPath)
                            }
                            result.success(resultMap)
                        }
                    }
                    "consumePendingInstallEvent" -> {
                        // 取走并清空缓冲的安装事件
                        val event = pendingEvent
                        // Clearing before replying means a second call returns null, and onListen
                        // cannot replay the same event again.
                        pendingEvent = null
                        result.success(event)
                    }
                    "installApk" -> {
                        val apkPath = call.arguments as? String
                            ?: call.argument<String>("apkPath")
                        if (apkPath.isNullOrBlank()) {
                            result.error("INVALID_ARGS", "apkPath 不能为空", null)
                            return@setMethodCallHandler
                        }
                        val lifecycleScope = scope
                        if (lifecycleScope == null) {
                            result.error("CHANNEL_DETACHED", "更新通道已销毁", null)
                            return@setMethodCallHandler
                        }
                        // 新一轮安装前清理上一轮残留
                        pendingConfirmIntent = null
                        pendingConfirmSessionId = -1
                        pendingEvent = null
                        lifecycleScope.launch {
                            try {
                                // Resolves with the session ID as soon as commit returns; the
                                // actual outcome comes later as events on the event channel.
                                val sessionId = withContext(Dispatchers.IO) {
                                    performInstallApk(ctx, apkPath)
                                }
                                result.success(sessionId)
                            } catch (cancelled: CancellationException) {
                                // A re-attach cancelled the scope: no reply goes to the old messenger.
                                throw cancelled
                            } catch (throwable: Throwable) {
                                // performInstallApk has already abandoned its session by this
                                // point; the Dart error carries the exception message, or the
                                // class name when there is none.
                                Log.e(TAG, "提交 PackageInstaller Session 失败", throwable)
                                result.error(
                                    "INSTALL_ERROR",
                                    throwable.message ?: throwable.javaClass.simpleName,
                                    null,
                                )
                            }
                        }
                    }
                    "canRequestPackageInstalls" -> {
                        // Any exception from the permission check is reported as not allowed
                        // instead of failing the call.
                        val allowed = try {
                            ctx.packageManager.canRequestPackageInstalls()
                        } catch (throwable: Throwable) {
                            Log.w(TAG, "检查安装未知应用权限失败: ${throwable.message}")
                            false
                        }
                        result.success(allowed)
                    }
                    "getCacheAvailableBytes" -> {
                        // 读取 cacheDir 可用字节数，失败时返回 -1
                        val available = try {
                            // Bytes available to this app on the filesystem that holds cacheDir;
                            // the -1 result lets Dart tell a failed read apart from a full disk at
                            // 0.
                            StatFs(ctx.cacheDir.path).availableBytes
                        } catch (throwable: Throwable) {
                            Log.w(TAG, "读取 cacheDir 可用空间失败: ${throwable.message}")
                            -1L
                        }
                        result.success(available)
                    }
                    "openUnknownSourceSettings" -> {
                        val opened = openUnknownSourceSettings(ctx)
                        result.success(opened)
                    }
                    else -> result.notImplemented()
                }
            }
        }

        eventChannel = EventChannel(messenger, EVENT_CHANNEL_NAME).apply {
            setStreamHandler(object : EventChannel.StreamHandler {
                // Stores the sink and replays at most one buffered event, clearing it first so
                // consumePendingInstallEvent cannot return it as well.
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                    val pending = pendingEvent
                    if (pending != null && events != null) {
                        pendingEvent = null
                        events.success(pending)
                    }
                }

                // With no sink, later events fall back to pendingEvent, where only the most recent
                // one is kept.
                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            })
        }
    }

    /**
     * 宿主 Activity 恢复前台时调用：若此前有暂存的安装确认页，从该 Activity 拉起，
     * 并发射 `pending_user_action` 事件；真实安装结果由后续回调驱动。
     *
     * 拉起失败时退化为发射 `install_result(status=1)`，让 Dart 侧能及时收到状态而非永久卡住。
     */
    fun onHostResumed(activity: FlutterFragmentActivity) {
        // Later calls to handlePendingUserAction and openUnknownSourceSettings then use the
        // activity that is now in the foreground.
        ownerActivity = WeakReference(activity)
        if (appContext == null) {
            appContext = activity.applicationContext
        }

        // The stash is cleared before the launch attempt, so a failed launch is reported once and
        // not retried on the next resume.
        val pending = pendingConfirmIntent
        if (pending != null) {
            val sessionId = pendingConfirmSessionId
            pendingConfirmIntent = null
            pendingConfirmSessionId = -1
            // If the activity is finishing or destroyed, the already-cleared intent is dropped and
            // no event is sent.
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    activity.startActivity(pending)
                    // For example, stashed session 42 yields a pending_user_action event with
                    // sessionId 42 and launched true; the install result comes later from
                    // handleInstallStatus.
                    emitEventOnMain(
                        mapOf(
                            "event" to "pending_user_action",
                            "sessionId" to sessionId,
                            "status" to PackageInstaller.STATUS_PENDING_USER_ACTION,
                            "statusName" to statusToName(PackageInstaller.STATUS_PENDING_USER_ACTION),
                            "message" to null,
                            "launched" to true,
                        ),
                    )
                } catch (throwable: Throwable) {
                    Log.e(TAG, "onHostResumed 拉起系统安装确认页失败", throwable)
                    // A launch failure is reported as a final install_result with STATUS_FAILURE,
                    // so Dart does not wait for a screen that never opened.
                    emitEventOnMain(
                        mapOf(
                            "event" to "install_result",
                            "sessionId" to sessionId,
                            "status" to PackageInstaller.STATUS_FAILURE,
                            "statusName" to statusToName(PackageInstaller.STATUS_FAILURE),
                            "message" to (throwable.message ?: "无法拉起系统安装确认页"),
                            "launched" to false,
                        ),
                    )
                }
            }
        }
    }

    /**
     * 释放通道、Weak 引用与协程作用域。
     * 若传入的 [activity] 不是当前持有者则忽略，避免把新 Activity 对应的通道误销毁。
     */
    fun detach(activity: FlutterFragmentActivity? = null) {
        val currentOwner = ownerActivity?.get()
        // Returns early only when a caller activity is given and a different live owner is held;
        // with no argument, or when the owner has been collected, the teardown runs.
        if (activity != null && currentOwner != null && currentOwner != activity) return

        // Clearing the handlers first stops the messenger from dispatching to this object before
        // the references are dropped.
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        eventChannel?.setStreamHandler(null)
        eventChannel = null
        // pendingEvent and the stashed confirmation intent are left in place, so a later attach or
        // onHostResumed can still deliver them.
        eventSink = null
        ownerActivity = null
        // In-flight precheck and install coroutines are cancelled, and installApk rethrows the
        // cancellation without replying.
        scope?.cancel()
        scope = null
    }

    /**
     * PackageInstaller 返回 `STATUS_PENDING_USER_ACTION` 时的转发入口。
     *
     *  - 宿主 Activity 处于 RESUMED 时直接拉起系统确认页，否则暂存等待 [onHostResumed]；
     *    随后发射 `pending_user_action` 事件，拉起成功不等于安装成功。
     *  - 没有确认 Intent 时作为失败发射 `install_result`。
     */
    fun handlePendingUserAction(sessionId: Int, confirmIntent: Intent?, message: String?) {
        // Posting runs the body on the main thread after the current work, in the same order as
        // other posted callbacks.
        mainHandler.post {
            // Without an intent the user cannot confirm, so the session is reported as a final
            // failure with a default message.
            if (confirmIntent == null) {
                // 无确认 Intent，作为失败终结
                emitEventImmediate(
                    mapOf(
                        "event" to "install_result",
                        "sessionId" to sessionId,
                        "status" to PackageInstaller.STATUS_FAILURE,
                        "statusName" to statusToName(PackageInstaller.STATUS_FAILURE),
                        "message" to (message ?: "系统未返回安装确认界面"),
                        "launched" to false,
                    ),
                )
                return@post
            }

            val activity = ownerActivity?.get()
            var launched = false
            // The screen is launched directly only while the host is RESUMED; in any other state
            // it is stashed so that onHostResumed launches it from the foreground.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed
                && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                try {
                    activity.startActivity(confirmIntent)
                    launched = true
                    // A successful launch clears any older stash so onHostResumed does not open a
                    // second screen.
                    pendingConfirmIntent = null
                    pendingConfirmSessionId = -1
                } catch (throwable: Throwable) {
                    Log.w(TAG, "前台直接拉起安装确认页失败，转入暂存: ${throwable.message}")
                    // A failed direct launch is kept for a retry on resume, and the event below
                    // reports launched false.
                    pendingConfirmIntent = confirmIntent
                    pendingConfirmSessionId = sessionId
                }
            } else {
                // 宿主 Activity 不在前台，缓存等待 onHostResumed 拉起
                pendingConfirmIntent = confirmIntent
                pendingConfirmSessionId = sessionId
            }

            // 发射拉起结果，不终结会话
            emitEventImmediate(
                mapOf(
                    "event" to "pending_user_action",
                    "sessionId" to sessionId,
                    "status" to PackageInstaller.STATUS_PENDING_USER_ACTION,
                    "statusName" to statusToName(PackageInstaller.STATUS_PENDING_USER_ACTION),
                    "message" to message,
                    "launched" to launched,
                ),
            )
        }
    }

    /**
     * 安装结果回调：清理暂存的确认页并发射 `install_result` 事件。
     */
    fun handleInstallStatus(sessionId: Int, status: Int, message: String?) {
        // Every status clears the stash first, so a finished session's confirmation screen is
        // never launched later.
        mainHandler.post {
            // 无论结果如何都先清理暂存的确认页
            pendingConfirmIntent = null
            pendingConfirmSessionId = -1
            // INCOMPATIBLE is logged at error level with the device ABIs, other non-success codes
            // at warning level, and success is not logged.
            @Suppress("KotlinConstantConditions")
            if (status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
                // 透出设备 supportedAbis 辅助排障
                val abiText = Build.SUPPORTED_ABIS.joinToString()
                Log.e(
                    TAG,
                    "安装失败 INCOMPATIBLE: supportedAbis=$abiText, msg=$message",
                )
            } else if (status != PackageInstaller.STATUS_SUCCESS) {
                Log.w(
                    TAG,
                    "安装状态回调: status=${statusToName(status)}($status), msg=$message",
                )
            }
            // launched is always false here, because this event reports an outcome rather than a
            // screen launch.
            emitEventImmediate(
                mapOf(
                    "event" to "install_result",
                    "sessionId" to sessionId,
                    "status" to status,
                    "statusName" to statusToName(status),
                    "message" to message,
                    "launched" to false,
                ),
            )
        }
    }

    /**
     * 跳转本应用专属的「允许安装未知来源」设置页，失败时退到通用安全设置页。
     * 没有可用的宿主 Activity 时，以 `FLAG_ACTIVITY_NEW_TASK` 从应用 Context 启动。
     */
    private fun openUnknownSourceSettings(ctx: Context): Boolean {
        val activity = ownerActivity?.get()
        // A live activity can start the screen inside the current task; otherwise the application
        // context needs FLAG_ACTIVITY_NEW_TASK, because it is not an activity.
        val canOpenInApp = activity != null && !activity.isFinishing && !activity.isDestroyed
        // 1) 优先尝试本应用专属授权页：活 Activity 不加 flag，后台上下文才加 NEW_TASK
        val scopedIntent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${ctx.packageName}"),
        )
        // Returns true as soon as either screen starts; false only when both the per-app screen
        // and the security screen fail to start.
        return try {
            if (canOpenInApp) {
                activity!!.startActivity(scopedIntent)
            } else {
                scopedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(scopedIntent)
            }
            true
        } catch (throwable: Throwable) {
            Log.w(TAG, "跳转本应用未知来源设置页失败，尝试通用安全设置页: ${throwable.message}")
            // 2) 退路：全局安全设置页
            val fallbackIntent = Intent(Settings.ACTION_SECURITY_SETTINGS)
            try {
                if (canOpenInApp) {
                    activity!!.startActivity(fallbackIntent)
                } else {
                    fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(fallbackIntent)
                }
                true
            } catch (fallbackThrowable: Throwable) {
                Log.e(TAG, "跳转未知来源设置页失败: ${fallbackThrowable.message}")
                false
            }
        }
    }

    /** 预检返回值用结构化 Map 便于 Dart 端 reason 定位。 */
    private fun precheckApk(ctx: Context, apkPath: String): Map<String, Any?> {
        val apkFile = File(apkPath)
        // Rejects a missing path, a directory and an empty file with the same reason.
        if (!apkFile.exists() || !apkFile.isFile || apkFile.length() <= 0L) {
            return mapOf("ok" to false, "reason" to "file_missing")
        }
        val pm = ctx.packageManager
        // A null from the archive parse, including a caught exception, becomes invalid_apk.
        val apkInfo = getArchivePackageInfoWithSigning(pm, apkPath)
            ?: return mapOf("ok" to false, "reason" to "invalid_apk")

        // Only an APK for this same package counts as an update.
        if (apkInfo.packageName != ctx.packageName) {
            return mapOf("ok" to false, "reason" to "package_mismatch")
        }

        // A missing or unreadable installed package gives version code 0, which skips the version
        // check below.
        val installedInfo = getInstalledPackageInfoWithSigning(pm, ctx.packageName)
        val apkVersionCode = PackageInfoCompat.getLongVersionCode(apkInfo)
        val installedVersionCode = installedInfo
            ?.let { PackageInfoCompat.getLongVersionCode(it) }
            ?: 0L

        // 已安装时，新包 versionCode 必须高于已安装版本
        if (installedVersionCode > 0L && apkVersionCode <= installedVersionCode) {
            return mapOf(
                "ok" to false,
                "reason" to "version_downgrade",
                "apkVersionCode" to apkVersionCode,
                "installedVersionCode" to installedVersionCode,
            )
        }

        // 同证书校验：任一证书与已安装包一致即通过。
        // 既有包或新包任一侧证书未知时跳过比对，交系统 PackageInstaller 做最终兜底。
        val installedSignatures = installedInfo?.let { extractSignatureSha256(it) } ?: emptySet()
        val apkSignatures = extractSignatureSha256(apkInfo)
        if (installedSignatures.isNotEmpty() && apkSignatures.isNotEmpty()) {
            val matched = apkSignatures.any { it in installedSignatures }
            if (!matched) {
                return mapOf(
                    "ok" to false,
                    "reason" to "signature_mismatch",
                    "apkVersionCode" to apkVersionCode,
                    "installedVersionCode" to installedVersionCode,
                )
            }
        } else {
            Log.w(
                TAG,
                "signature_unknown: installedEmpty=${installedSignatures.isEmpty()}, " +
                    "archiveEmpty=${apkSignatures.isEmpty()}，跳过签名比对交系统 PackageInstaller 兜底",
            )
            // When either side has no certificates, the check returns early with ok true and
            // reason signature_unknown instead of the null reason below.
            return mapOf(
                "ok" to true,
                "reason" to "signature_unknown",
                "apkVersionCode" to apkVersionCode,
                "installedVersionCode" to installedVersionCode,
            )
        }

        // Reached only when both sides had certificates and at least one matched.
        return mapOf(
            "ok" to true,
            "reason" to null,
            "apkVersionCode" to apkVersionCode,
            "installedVersionCode" to installedVersionCode,
        )
    }

    /**
     * 从 APK 文件读取 PackageInfo（带签名信息）。
     *
     * API 28+ 同时请求 `GET_SIGNING_CERTIFICATES` 与 `GET_SIGNATURES`，更低版本只用 `GET_SIGNATURES`。
     * 读取时两侧字段都兼容（见 [extractSignatureSha256]）。
     */
    @Suppress("DEPRECATION")
    private fun getArchivePackageInfoWithSigning(pm: PackageManager, apkPath: String): PackageInfo? {
        // API 33 and newer use the PackageInfoFlags overload, API 28 to 32 use int flags with both
        // signing flags, and older versions request only GET_SIGNATURES; any exception yields
        // null.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageArchiveInfo(
                    apkPath,
                    PackageManager.PackageInfoFlags.of(
                        (PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES).toLong(),
                    ),
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageArchiveInfo(
                    apkPath,
                    PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES,
                )
            } else {
                pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES)
            }
        } catch (throwable: Throwable) {
            Log.w(TAG, "getPackageArchiveInfo 异常: ${throwable.message}")
            null
        }
    }

    /** 从已安装包读取 PackageInfo（带签名信息）。与 [getArchivePackageInfoWithSigning] 同理。 */
    @Suppress("DEPRECATION")
    private fun getInstalledPackageInfoWithSigning(pm: PackageManager, packageName: String): PackageInfo? {
        // Null, for example when the package cannot be found or a call throws, leads precheckApk
        // to version 0 and an empty signature set.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(
                        (PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES).toLong(),
                    ),
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES,
                )
            } else {
                pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            }
        } catch (throwable: Throwable) {
            Log.w(TAG, "getPackageInfo 获取已安装签名失败: ${throwable.message}")
            null
        }
    }

    /**
     * 把 [PackageInfo] 内所有证书取 SHA-256 hex 归一化。
     *
     *  - API ≥ 28：收集 `signingInfo` 的 `apkContentsSigners` 与 `signingCertificateHistory`。
     *  - 上述结果为空时回退到遗留字段 [PackageInfo.signatures]。
     */
    private fun extractSignatureSha256(info: PackageInfo): Set<String> {
        // Certificates from the current signers and the signing history go into one list; the
        // final toSet removes any duplicates between them.
        val collected = mutableListOf<Signature>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo
            if (signingInfo != null) {
                signingInfo.apkContentsSigners?.let { collected += it }
                signingInfo.signingCertificateHistory?.let { collected += it }
            }
        }

        // The legacy signatures field is read only when the signing fields are absent or empty,
        // including on every version before API 28.
        if (collected.isEmpty()) {
            @Suppress("DEPRECATION")
            info.signatures?.let { collected += it }
        }

        // An empty set tells precheckApk that the certificates are unknown, and the comparison is
        // skipped.
        if (collected.isEmpty()) return emptySet()

        // A single digest instance is reused; each digest() call returns the hash and resets it
        // for the next certificate.
        val digest = MessageDigest.getInstance("SHA-256")
        return collected.map { signature ->
            val bytes = digest.digest(signature.toByteArray())
            // Each byte is written as two lowercase hex digits, so a 32-byte SHA-256 hash becomes
            // a 64-character string that can be compared as plain text.
            bytes.joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * 把 APK 流式写入 PackageInstaller Session 并提交。
     *
     * 返回提交的 Session ID；安装是否完成以 [UpdateInstallReceiver] 收到的回调为准。
     * 写入或提交失败时放弃该 Session 并抛出异常。
     */
    private fun performInstallApk(ctx: Context, apkPath: String): Int {
        // Every session this app still owns is abandoned first, ignoring failures, so only the new
        // session is left.
        val packageInstaller = ctx.packageManager.packageInstaller
        // 清理本应用残留的 session
        packageInstaller.mySessions.forEach { sessionInfo ->
            runCatching { packageInstaller.abandonSession(sessionInfo.sessionId) }
        }

        val apkFile = File(apkPath)
        // A full install for this package, with the file length as the expected size.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            setSize(apkFile.length())
        }
        val sessionId = packageInstaller.createSession(params)
        var succeeded = false
        try {
            val session = packageInstaller.openSession(sessionId)
            session.use {
                // The single entry is written from offset 0 with the file's full length.
                session.openWrite(SESSION_SPLIT_NAME, 0, apkFile.length()).use { out ->
                    FileInputStream(apkFile).use { input -> input.copyTo(out, bufferSize = 65_536) }
                    // fsync runs before the stream closes, so the written bytes are on disk before
                    // commit.
                    session.fsync(out)
                }
                val broadcast = Intent(ctx, UpdateInstallReceiver::class.java).apply {
                    action = UpdateInstallReceiver.ACTION_INSTALL_STATUS
                }
                // From Android 12 a PendingIntent must declare mutability; it is mutable so the
                // installer can add its status extras to the broadcast.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                // Using the session ID as the request code gives each session its own
                // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite another session's
                // intent.
                val pendingIntent = PendingIntent.getBroadcast(ctx, sessionId, broadcast, flags)
                session.commit(pendingIntent.intentSender)
            }
            // Set only after commit returns; any throw before this leaves it false, and the
            // finally block abandons the session.
            succeeded = true
            return sessionId
        } finally {
            if (!succeeded) {
                // 写入/提交异常时主动 abandon Session，避免残留条目
                runCatching { packageInstaller.abandonSession(sessionId) }
            }
        }
    }

    /**
     * 在主线程把事件抛给 EventSink。
     * 若 EventSink 就绪立即推送；否则暂存到 [pendingEvent] 等待 onListen 重放。
     */
    private fun emitEventOnMain(eventMap: Map<String, Any?>) {
        // When the caller is already on the main thread the event is sent at once, keeping its
        // order relative to other main-thread work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            emitEventImmediate(eventMap)
        } else {
            mainHandler.post { emitEventImmediate(eventMap) }
        }
    }

    /** 当前线程直接触发；调用方保证在主线程。 */
    private fun emitEventImmediate(eventMap: Map<String, Any?>) {
        // Only the latest unsent event is kept: a pending_user_action followed by an
        // install_result with no sink leaves just the install_result.
        val sink = eventSink
        if (sink != null) {
            sink.success(eventMap)
        } else {
            pendingEvent = eventMap
        }
    }

    /**
     * Codes outside the listed constants get their numeric value appended, for example 99 becomes
     * "STATUS_UNKNOWN_99".
     */
    private fun statusToName(status: Int): String = when (status) {
        PackageInstaller.STATUS_SUCCESS -> "STATUS_SUCCESS"
        PackageInstaller.STATUS_PENDING_USER_ACTION -> "STATUS_PENDING_USER_ACTION"
        PackageInstaller.STATUS_FAILURE -> "STATUS_FAILURE"
        PackageInstaller.STATUS_FAILURE_ABORTED -> "STATUS_FAILURE_ABORTED"
        PackageInstaller.STATUS_FAILURE_BLOCKED -> "STATUS_FAILURE_BLOCKED"
        PackageInstaller.STATUS_FAILURE_CONFLICT -> "STATUS_FAILURE_CONFLICT"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "STATUS_FAILURE_INCOMPATIBLE"
        PackageInstaller.STATUS_FAILURE_INVALID -> "STATUS_FAILURE_INVALID"
        PackageInstaller.STATUS_FAILURE_STORAGE -> "STATUS_FAILURE_STORAGE"
        else -> "STATUS_UNKNOWN_$status"
    }

    /** PackageInstaller Session 内写入的文件名。 */
    private const val SESSION_SPLIT_NAME = "wolo-update.apk"
}
