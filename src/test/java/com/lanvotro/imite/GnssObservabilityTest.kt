package com.lanvotro.imite

import android.Manifest
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GnssObservabilityTest {
    private val app = launch()
    private val locations = shadowOf(app.get().getSystemService(LocationManager::class.java))

    private fun call(method: String, arguments: Any? = null) = app.dart.call("pro_wolo/gnss_observability", method, arguments).value

    private fun snapshot() = call("snapshot") as Map<*, *>

    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** One satellite per flag: each has ephemeris, the first alone almanac, and the flag says whether it is used in the fix. */
    private fun satellites(vararg usedInFix: Boolean) = GnssStatus.Builder().apply {
        usedInFix.forEachIndexed { i, used ->
            addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f, true, i == 0, used, false, 0f, false, 0f)
        }
    }.build()

    @After
    fun stopAll() {
        for (method in listOf("stop", "stopStatusOnly", "stopDual")) call(method)
    }

    @Test
    fun withoutFineLocationNothingStarts() {
        assertEquals(false, call("startStatusOnly"))
        assertEquals(false, call("startDual", 1000))
        assertEquals(true, call("start"))
        assertTrue(locations.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).isEmpty())
    }

    @Test
    fun startCountsSatellitesAndReadsPassiveFixesUntilStop() {
        grant()
        call("start")
        locations.simulateGnssStatus(satellites(true, true, false))
        shadowOf(Looper.getMainLooper()).idle()
        val fix = Location("fused").apply {
            time = 1234L
            extras = Bundle().apply { putString("realProvider", "gps") }
        }
        locations.simulateLocation(LocationManager.PASSIVE_PROVIDER, fix)
        shadowOf(Looper.getMainLooper()).idle()
        val snap = snapshot()
        assertEquals(listOf(2, 3, 3, 1, true), listOf("usedInFixCount", "satelliteCount", "withEphemerisCount", "withAlmanacCount", "hasAnyCallbackEver").map { snap[it] })
        assertEquals(listOf("fused", 1234L, "realProvider|realProvider=gps|method=null"), listOf("provider", "passiveTimestampMs", "extrasKeys").map { snap[it] })
        assertTrue(snap["callbackAgeMs"] as Long >= 0)
        // A status-only start would register the status callback twice while start() holds it.
        assertEquals(false, call("startStatusOnly"))

        call("stop")
        assertTrue(locations.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).isEmpty())
        assertEquals(true, call("startStatusOnly"))
        locations.simulateGnssStatus(satellites(false))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 1, true), listOf("usedInFixCount", "satelliteCount", "statusOnlyRunning").map { snapshot()[it] })
        call("stopStatusOnly")
        locations.simulateGnssStatus(satellites(true, true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 1, false), listOf("usedInFixCount", "satelliteCount", "statusOnlyRunning").map { snapshot()[it] })
    }

    @Test
    fun dualCollectsGpsFixesBetweenStartAndStop() {
        grant()
        assertEquals(true, call("startDual", 1000))
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2; longitude = 121.5 })
        shadowOf(Looper.getMainLooper()).idle()
        val fixes = call("stopDual") as List<*>
        assertEquals(listOf(31.2, 121.5, "gps"), (fixes.single() as Map<*, *>).let { listOf(it["latitude"], it["longitude"], it["provider"]) })
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), call("stopDual"))
    }
}
