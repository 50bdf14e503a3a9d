/*
 * Connects a Flutter method channel to Health Connect so that Dart code can check for, and ask
 * for, the permission to read exercise routes. The activity calls registerLauncher to register the
 * result callback and attach to open the channel and a coroutine scope on the main thread. detach
 * clears all of this. Both handlers check that the SDK is available and then query the granted
 * permissions inside that scope. A request keeps its Flutter result in pendingResult until the
 * launcher callback answers it. At most one result waits at a time: a newer request answers the
 * older one with false, and detach answers any waiting result with false.
 */
package com.lanvotro.imite

import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Health Connect 扩展权限 MethodChannel（原生渠道 `com.lanvotro.imite/health_connect_ext`）。
 *
 * 暴露 2 个方法给 Flutter 侧：
 *   - `hasExerciseRoutesPermission(): bool` —— 当前是否已授予 READ_EXERCISE_ROUTES
 *   - `requestExerciseRoutesPermission(): bool` —— 拉起 Health Connect 系统授权弹窗（异步）
 *
 * 通过 `PermissionController.createRequestPermissionResultContract()`
 * 向系统请求 [PERMISSION_READ_EXERCISE_ROUTES]。
 */
object HealthConnectExtChannel {
    /** Health Connect 路线读取权限字符串 */
    const val PERMISSION_READ_EXERCISE_ROUTES =
        "android.permission.health.READ_EXERCISE_ROUTES"

    /** Flutter 侧使用的通道名 */
    private const val CHANNEL_NAME = "com.lanvotro.imite/health_connect_ext"

    private const val TAG = "HealthConnectExt"

    /**
     * 当前注册的 MethodChannel 实例
     */
    private var channel: MethodChannel? = null

    /**
     * 注册后的 Activity 启动器，在 detach 时释放
     */
    private var launcher: ActivityResultLauncher<Set<String>>? = null

    /**
     * 等待授权弹窗结果的 Flutter 回调
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * 通过弱引用持有 Activity，避免内存泄漏
     */
    private var ownerActivity: WeakReference<FlutterFragmentActivity>? = null

    /**
     * 协程作用域，在 attach 重建、detach 时取消
     */
    private var scope: CoroutineScope? = null

    /**
     * 注册 Health Connect 授权弹窗的结果回调。
     */
    fun registerLauncher(activity: FlutterFragmentActivity) {
        // Setting the owner here as well means a later detach from this same activity passes the
        // owner check.
        ownerActivity = WeakReference(activity)
        this.launcher = activity.registerForActivityResult(
            PermissionController.createRequestPermissionResultContract()
        ) { granted ->
            val result = pendingResult
            // The slot is cleared before answering, so this result is not answered again by detach
            // or by a newer request, which read the same slot.
            pendingResult = null
            // `granted` 是系统返回的「本次请求结果中已授予的权限集合」。
            // 只判断本权限即可；其他已有授权不影响路线功能独立性。
            val hasRoutes = granted.contains(PERMISSION_READ_EXERCISE_ROUTES)
            Log.i(
                TAG,
                "Health Connect 路线权限回调: hasRoutes=$hasRoutes, granted=$granted",
            )
            // This is null when no request is waiting, for example when detach has already
            // answered the request with false.
            if (result != null) {
                result.success(hasRoutes)
            }
        }
    }

    /**
     * 注册 [MethodChannel] 并重建 [CoroutineScope]。
     */
    fun attach(activity: FlutterFragmentActivity, messenger: BinaryMessenger) {
        this.ownerActivity = WeakReference(activity)
        // Cancelling the old scope stops coroutines that were started for an earlier attach before
        // the new scope replaces it.
        this.scope?.cancel()
        // With SupervisorJob, one failing launch does not cancel the others. Dispatchers.Main
        // keeps pendingResult and the Flutter result calls on the main thread.
        this.scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        val ch = MethodChannel(messenger, CHANNEL_NAME)
        // The handlers capture the activity passed to attach, not the weak reference, so queries
        // use this activity even after ownerActivity changes.
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "hasExerciseRoutesPermission" -> handleHasPermission(activity, result)
                "requestExerciseRoutesPermission" -> handleRequestPermission(activity, result)
                else -> result.notImplemented()
            }
        }
        this.channel = ch
    }

    /**
     * 安全注销通道，释放上下文引用。
     */
    fun detach(activity: FlutterFragmentActivity? = null) {
        // 传入的 activity 已不是当前持有者时，不注销
        val currentOwner = ownerActivity?.get()
        // Example: A attaches and then B attaches, so detach(A) returns here and B's channel stays
        // open. A null argument, or a cleared reference, always goes on to tear down.
        if (activity != null && currentOwner != null && currentOwner != activity) {
            return
        }

        // The waiting request is answered with false so that its Dart future completes instead of
        // hanging.
        val result = pendingResult
        if (result != null) {
            result.success(false)
        }
        pendingResult = null
        channel?.setMethodCallHandler(null)
        channel = null
        launcher = null
        ownerActivity = null
        scope?.cancel()
        scope = null
    }

    /**
     * 通过权限容器 [PermissionController] 查询哪些权限被授予
     */
    private fun handleHasPermission(
        activity: FlutterFragmentActivity,
        result: MethodChannel.Result,
    ) {
        val sdkStatus =
            try {
                HealthConnectClient.getSdkStatus(activity)
            } catch (e: Exception) {
                Log.w(TAG, "检查 Health Connect SDK 状态失败: ${e.message}")
                // Any exception while checking the status is treated as unavailable, so the caller
                // gets false.
                HealthConnectClient.SDK_UNAVAILABLE
            }
        if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
            result.success(false)
            return
        }

        // A null scope means the channel is not attached or has been detached, so the answer is
        // false.
        val scopeLocal = scope ?: run {
            result.success(false); return
        }
        scopeLocal.launch {
            try {
                val client = HealthConnectClient.getOrCreate(activity)
                val granted = client.permissionController.getGrantedPermissions()
                result.success(granted.contains(PERMISSION_READ_EXERCISE_ROUTES))
            } catch (e: Exception) {
                Log.w(TAG, "查询 READ_EXERCISE_ROUTES 权限状态失败: ${e.message}")
                result.success(false)
            }
        }
    }

    /**
     * 处理请求权限的逻辑
     */
    private fun handleRequestPermission(
        activity: FlutterFragmentActivity,
        result: MethodChannel.Result,
    ) {
        val sdkStatus =
            try {
                HealthConnectClient.getSdkStatus(activity)
            } catch (e: Exception) {
                Log.w(TAG, "检查 Health Connect SDK 状态失败: ${e.message}")
                HealthConnectClient.SDK_UNAVAILABLE
            }
        if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
            result.success(false)
            return
        }

        // The launcher is read before the coroutine starts, and the coroutine launches this
        // captured value.
        val l = launcher
        if (l == null) {
            Log.w(TAG, "权限 launcher 未就绪")
            result.success(false)
            return
        }

        val scopeLocal = scope ?: run {
            // scope 为 null 说明通道未 attach 或已 detach，直接返回 false
            result.success(false); return
        }
        scopeLocal.launch {
            try {
                // 首先请求获得当前客户端。
                val client = HealthConnectClient.getOrCreate(
                    activity
                )

                // 利用客户端获取当前客户端授权权限。
                val granted = client.permissionController.getGrantedPermissions()

                // If the permission is already granted, the answer is true, no dialog opens and
                // pendingResult is left untouched.
                if (granted.contains(PERMISSION_READ_EXERCISE_ROUTES)) {
                    result.success(true)
                    return@launch
                }

                val pending = pendingResult
                if (pending != null) {
                    // 之前未完成的请求直接返回 false
                    pending.success(false)
                }
                pendingResult = result
                // The request also includes the exercise session read permission, but the callback
                // only checks for the routes permission.
                val set = setOf(
                    HealthPermission.getReadPermission(ExerciseSessionRecord::class),
                    PERMISSION_READ_EXERCISE_ROUTES,
                )

                l.launch(set)
            } catch (e: Exception) {
                Log.w(TAG, "发起 READ_EXERCISE_ROUTES 授权弹窗失败: ${e.message}")
                // When launch fails after this result was stored, clearing the slot keeps the
                // callback or detach from answering it a second time.
                pendingResult = null
                result.success(false)
            }
        }
    }
}
