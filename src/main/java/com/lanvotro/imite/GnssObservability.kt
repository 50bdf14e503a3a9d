/*
 * Collects GNSS diagnostics in a process-wide singleton: satellite counts from GnssStatus
 * callbacks, provider, extras and MSL altitude from passive fixes, and an optional buffer of
 * GPS-provider fixes. There are three independent sessions: start/stop registers a status callback
 * plus a passive listener; startStatusOnly/stopStatusOnly registers only a status callback;
 * startDual/stopDual buffers GPS fixes and hands them back when stopped. Every status callback
 * goes through updateStats, which overwrites the shared volatile counters. snapshot and each
 * buffered dual fix read those counters. Each stop must follow its own start to release that
 * session's registrations.
 */
package com.lanvotro.imite

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.LocationListener
import android.location.LocationManager
import android.os.SystemClock

/**
 * GNSS 数据可观测性：
 * - 通过 GnssStatus 回调统计 "usedInFix"（参与定位卫星数）、总卫星数
 * - 通过 passive provider 监听定位，尝试从 Location.extras 中取 "realProvider" 和 "method"
 */
object GnssObservability {

    /**
     * Holds the count from the latest status callback only. A dual fix copies whatever value is
     * current when it arrives, so the two are not matched to the same epoch.
     */
    @Volatile
    private var usedInFixCount: Int = 0

    @Volatile
    private var satelliteCount: Int = 0

    @Volatile
    private var lastProvider: String? = null

    @Volatile
    private var lastExtrasKeys: String? = null

    // 具有 ephemeris/almanac 数据的卫星数（-1 表示尚未统计）
    @Volatile
    private var withEphemerisCount: Int = -1

    @Volatile
    private var withAlmanacCount: Int = -1

    // 是否收到过 GNSS 状态回调（用于判断"未收到任何卫星事件"）
    @Volatile
    private var hasAnyCallbackEver: Boolean = false

    /**
     * Uses the elapsedRealtime clock and stays -1 until the first callback. snapshot derives
     * callbackAgeMs from it.
     */
    @Volatile
    private var lastCallbackElapsedMs: Long = -1L

    /**
     * Holds Location.time, which is wall-clock epoch milliseconds, unlike the elapsedRealtime base
     * of lastCallbackElapsedMs.
     */
    @Volatile
    private var lastPassiveTimestampMs: Long = -1L

    // 最近一次 MSL 海拔（若系统提供）
    @Volatile
    private var lastHasMslAltitude: Boolean = false

    /**
     * Stays NaN until an SDK 34+ passive fix carries MSL altitude. A later fix without MSL clears
     * lastHasMslAltitude but leaves this value as it was.
     */
    @Volatile
    private var lastMslAltitudeMeters: Double = Double.NaN

    /**
     * Set only by start and cleared by stop. startDual reuses it when present.
     */
    private var locationManager: LocationManager? = null
    private var gnssCallback: GnssStatus.Callback? = null
    private var passiveListener: LocationListener? = null
    private var running = false

    // 仅采集 GNSS 状态的回调
    @Volatile
    private var statusOnlyCallback: GnssStatus.Callback? = null
    @Volatile
    private var statusOnlyLm: LocationManager? = null
    @Volatile
    private var statusOnlyRunning: Boolean = false

    // 调试双采集：从 GPS provider 采集定位
    @Volatile
    private var dualRunning: Boolean = false
    @Volatile
    private var dualListener: LocationListener? = null
    @Volatile
    private var dualLm: LocationManager? = null
    /**
     * Appended on the main looper by dualListener. stopDual copies it and then clears it.
     */
    private val dualLocations: MutableList<Map<String, Any?>> = mutableListOf()

    /**
     * Returns true if a session is already running or registration succeeds. Returns false if
     * there is no manager, no GPS provider or no fine-location permission, or if
     * requestLocationUpdates throws.
     */
    fun startDual(context: Context, intervalMs: Long): Boolean {
        if (dualRunning) return true
        val lm = locationManager ?: (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager) ?: return false
        // 使用 GPS provider 实现"纯GNSS"
        if (lm.getProvider(LocationManager.GPS_PROVIDER) == null) return false
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        if (dualListener == null) {
            // The listener is created once and reused by later sessions. The MSL fields are read
            // only on SDK 34+; otherwise they are false and NaN.
            dualListener = LocationListener { loc ->
                val m = mapOf(
                    "latitude" to loc.latitude,
                    "longitude" to loc.longitude,
                    "altitude" to loc.altitude,
                    "time" to loc.time,
                    "provider" to loc.provider,
                    "speed" to loc.speed,
                    "accuracy" to loc.accuracy,
                    "usedInFixCount" to usedInFixCount,
                    "satelliteCount" to satelliteCount,
                    "hasMslAltitude" to (android.os.Build.VERSION.SDK_INT >= 34 && loc.hasMslAltitude()),
                    "mslAltitudeMeters" to if (android.os.Build.VERSION.SDK_INT >= 34 && loc.hasMslAltitude()) loc.mslAltitudeMeters else Double.NaN
                )
                dualLocations.add(m)
            }
        }
        return try {
            lm.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                intervalMs,
                0f,
                dualListener!!,
                context.mainLooper
            )
            dualLm = lm
            // The buffer is cleared only after registration succeeds, so a failed start leaves
            // earlier fixes in place.
            dualLocations.clear()
            dualRunning = true
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns an independent copy of the buffered fixes and empties the buffer, or an empty list
     * if no session is running. A failed removeUpdates is ignored and the state is still reset.
     */
    fun stopDual(): List<Map<String, Any?>> {
        if (!dualRunning) return emptyList()
        try {
            val l = dualListener
            if (l != null) {
                dualLm?.removeUpdates(l)
            }
        } catch (_: Exception) { }
        dualLm = null
        dualRunning = false
        val out = ArrayList(dualLocations)
        dualLocations.clear()
        return out
    }

    // 统计被用于定位的卫星数量及 ephemeris/almanac 可用卫星数
    internal fun updateStats(status: GnssStatus) {
        // Recounts from zero on each callback rather than accumulating. For example, 12 satellites
        // with 8 marked usedInFix and 10 with ephemeris give 8, 12 and 10.
        var used = 0
        var eph = 0
        var alm = 0
        val count = status.satelliteCount
        for (i in 0 until count) {
            if (status.usedInFix(i)) used++
            if (status.hasEphemerisData(i)) eph++
            if (status.hasAlmanacData(i)) alm++
        }
        usedInFixCount = used
        satelliteCount = count
        withEphemerisCount = eph
        withAlmanacCount = alm
        // Lets snapshot tell "never received any satellite event" apart from zero satellites.
        hasAnyCallbackEver = true
        lastCallbackElapsedMs = SystemClock.elapsedRealtime()
    }

    /**
     * Does nothing if a session is already running, if there is no manager, or if fine permission
     * is missing; running stays false in these cases. A failed registration nulls only that piece,
     * and running still becomes true.
     */
    fun start(context: Context) {
        if (running) return
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // 权限检查
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        locationManager = lm

        // 注册 GNSS 状态监听，统计被用于定位的卫星数量
        gnssCallback = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                updateStats(status)
            }
            override fun onStarted() {}
            override fun onStopped() {}
            override fun onFirstFix(ttffMillis: Int) {}
        }

        try {
            lm.registerGnssStatusCallback(gnssCallback!!, null)
        } catch (_: Exception) {
            // Clearing gnssCallback lets startStatusOnly register its own callback later.
            gnssCallback = null
        }

        // 注册 passive provider 以尝试获取 extras 信息
        val pl = LocationListener { loc ->
            lastProvider = loc.provider
            lastPassiveTimestampMs = loc.time
            try {
                val extras = loc.extras
                // The keys are joined with ';'. For example, keys satellites and realProvider,
                // with realProvider x and no method, produce
                // "satellites;realProvider|realProvider=x|method=null".
                val keys = extras?.keySet()?.joinToString(";")
                // 从 extras 中读取 realProvider 和 method
                val real = loc.extras?.get("realProvider")
                val method = loc.extras?.get("method")
                if (real != null || method != null) {
                    lastExtrasKeys = (keys ?: "") + "|realProvider=" + (real?.toString() ?: "null") +
                            "|method=" + (method?.toString() ?: "null")
                } else {
                    lastExtrasKeys = (keys ?: "")
                }
            } catch (_: Exception) {
                // null here means reading the extras threw, while "" means the fix had no extras.
                lastExtrasKeys = null
            }

            if (android.os.Build.VERSION.SDK_INT >= 34) {
                lastHasMslAltitude = loc.hasMslAltitude()
                if (loc.hasMslAltitude()) {
                    lastMslAltitudeMeters = loc.mslAltitudeMeters
                }
            }
        }
        passiveListener = pl
        try {
            // A zero interval and zero distance deliver every fix that other requesters obtain;
            // the passive provider does not start positioning itself.
            lm.requestLocationUpdates(
                LocationManager.PASSIVE_PROVIDER,
                0L,
                0f,
                passiveListener!!,
                context.mainLooper
            )
        } catch (_: Exception) {
            passiveListener = null
        }

        running = true
    }

    /**
     * 启动仅采集 GNSS 状态的回调，不注册 passive provider。
     */
    fun startStatusOnly(context: Context): Boolean {
        if (statusOnlyRunning) return true
        // 避免与 start() 注册的状态回调重复
        if (gnssCallback != null) return false
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        val cb = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                updateStats(status)
            }
            override fun onStarted() {}
            override fun onStopped() {}
            override fun onFirstFix(ttffMillis: Int) {}
        }
        try {
            lm.registerGnssStatusCallback(cb, null)
            statusOnlyLm = lm
            statusOnlyCallback = cb
            statusOnlyRunning = true
            return true
        } catch (_: Exception) {
            return false
        }
    }

    /**
     * The finally block resets the fields even if unregistering throws, so a later startStatusOnly
     * can register again.
     */
    fun stopStatusOnly() {
        if (!statusOnlyRunning) return
        try {
            val l = statusOnlyLm
            val cb = statusOnlyCallback
            if (l != null && cb != null) l.unregisterGnssStatusCallback(cb)
        } catch (_: Exception) {
            // ignore
        } finally {
            statusOnlyCallback = null
            statusOnlyLm = null
            statusOnlyRunning = false
        }
    }

    /**
     * Unregisters both listeners inside a single try. The collected statistics are not reset, so
     * snapshot keeps returning the last values.
     */
    fun stop() {
        if (!running) return
        try {
            gnssCallback?.let { locationManager?.unregisterGnssStatusCallback(it) }
            passiveListener?.let { locationManager?.removeUpdates(it) }
        } catch (_: Exception) {
            // ignore
        }
        gnssCallback = null
        passiveListener = null
        locationManager = null
        running = false
    }

    /**
     * Each volatile is read on its own, so one map can mix values from different callbacks. For
     * example, a last callback at 10,000 ms and now at 12,500 ms give callbackAgeMs 2,500, or -1
     * before any callback.
     */
    fun snapshot(): Map<String, Any?> {
        val now = SystemClock.elapsedRealtime()
        return mapOf(
            "usedInFixCount" to usedInFixCount,
            "satelliteCount" to satelliteCount,
            "withEphemerisCount" to withEphemerisCount,
            "withAlmanacCount" to withAlmanacCount,
            "statusOnlyRunning" to statusOnlyRunning,
            "hasAnyCallbackEver" to hasAnyCallbackEver,
            "callbackAgeMs" to (if (lastCallbackElapsedMs > 0) now - lastCallbackElapsedMs else -1L),
            "provider" to lastProvider,
            "passiveTimestampMs" to lastPassiveTimestampMs,
            "extrasKeys" to lastExtrasKeys,
            "hasMslAltitude" to lastHasMslAltitude,
            "mslAltitudeMeters" to lastMslAltitudeMeters
        )
    }
}
