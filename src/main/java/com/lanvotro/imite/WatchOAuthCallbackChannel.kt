package com.lanvotro.imite

import android.net.Uri
import android.util.Log
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

/**
 * OAuth / 第三方回调 deep link：`wolo://watch-oauth?...`。
 */
object WatchOAuthCallbackChannel {
    private const val TAG = "WatchOAuthCallback"
    private const val CHANNEL_NAME = "com.lanvotro.imite/watch_oauth_callback"

    private var channel: MethodChannel? = null
    private var pendingCallbackUri: String? = null
    private var isChannelReady = false
    private var ownerActivity: WeakReference<FlutterFragmentActivity>? = null

    fun isWatchOAuthCallback(uri: Uri?): Boolean {
        if (uri == null) return false
        val scheme = uri.scheme?.lowercase() ?: return false
        val host = uri.host?.lowercase() ?: return false
        return scheme == "wolo" && host == "watch-oauth"
    }

    fun attach(activity: FlutterFragmentActivity, messenger: BinaryMessenger) {
        ownerActivity = WeakReference(activity)
        val ch = MethodChannel(messenger, CHANNEL_NAME)
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "consumePendingOAuthCallback" -> {
                    isChannelReady = true
                    val pending = pendingCallbackUri
                    pendingCallbackUri = null
                    result.success(pending)
                }
                "unregisterListener" -> {
                    isChannelReady = false
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        channel = ch
    }

    fun detach(activity: FlutterFragmentActivity? = null) {
        val current = ownerActivity?.get()
        // Another activity that has already attached owns the channel, so a late detach from an
        // old activity leaves it in place; a null argument always detaches.
        if (activity != null && current != null && current !== activity) {
            return
        }
        channel?.setMethodCallHandler(null)
        channel = null
        ownerActivity = null
        isChannelReady = false
    }

    /**
     * @param uri 完整 `wolo://watch-oauth?...` 回调 URI
     */
    fun dispatchCallbackUri(uri: Uri) {
        val uriString = uri.toString()
        if (isChannelReady && channel != null) {
            try {
                channel?.invokeMethod("onOAuthCallback", uriString)
            } catch (e: Exception) {
                Log.w(TAG, "推送 OAuth 回调失败，转入暂存: ${e.message}")
                // A failed push is kept for the next consumePendingOAuthCallback, replacing any
                // link already buffered.
                pendingCallbackUri = uriString
            }
        } else {
            pendingCallbackUri = uriString
        }
    }
}
