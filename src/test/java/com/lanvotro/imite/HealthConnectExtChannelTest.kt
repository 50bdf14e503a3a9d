package com.lanvotro.imite

import android.Manifest
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.aidl.IHealthConnectService
import android.os.Binder
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class HealthConnectExtChannelTest {
    private val channel = "com.lanvotro.imite/health_connect_ext"
    private val routes = HealthConnectExtChannel.PERMISSION_READ_EXERCISE_ROUTES

    /** The host's part: Android 14 publishes Health Connect as the platform's `healthconnect` service. */
    private fun publishHealthConnect(available: Boolean) {
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IHealthConnectService::class.java)) { _, m, _ ->
            if (m.name == "asBinder") Binder() else null
        } as IHealthConnectService
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, service)
        ShadowServiceManager.setServiceAvailability("healthconnect", available)
    }

    @Test
    fun withoutHealthConnectBothAnswerFalseAndNoDialogOpens() {
        publishHealthConnect(false)
        val app = launch()
        assertEquals(false, app.dart.call(channel, "hasExerciseRoutesPermission").value)
        assertEquals(false, app.dart.call(channel, "requestExerciseRoutesPermission").value)
        assertEquals(null, shadowOf(app.get()).lastRequestedPermission)
    }

    @Test
    fun theRoutePermissionIsReadAndRequestedThroughTheSystemDialog() {
        publishHealthConnect(true)
        val first = launch()
        val abandoned = first.dart.callFromDart(channel, "requestExerciseRoutesPermission")
        idleUntil { shadowOf(first.get()).lastRequestedPermission != null }
        // The host goes away while the dialog is open: Dart's call is answered false, not left waiting.
        first.pause().stop().destroy()
        assertEquals(listOf(true, false), listOf(abandoned.done, abandoned.value))

        val app = launch()
        assertEquals(false, app.dart.call(channel, "hasExerciseRoutesPermission").value)
        val reply = app.dart.callFromDart(channel, "requestExerciseRoutesPermission")
        idleUntil { shadowOf(app.get()).lastRequestedPermission != null }
        val request = shadowOf(app.get()).lastRequestedPermission
        assertEquals(setOf("android.permission.health.READ_EXERCISE", routes), request.requestedPermissions.toSet())

        // The user grants routes alone; Android records the grant on the package.
        val info = shadowOf(app.get().packageManager).getInternalMutablePackageInfo(app.get().packageName)
        info.requestedPermissionsFlags!![info.requestedPermissions!!.indexOf(routes)] = PackageInfo.REQUESTED_PERMISSION_GRANTED
        shadowOf(app.get()).grantPermissions(routes)
        val results = request.requestedPermissions.map {
            if (it == routes) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }.toIntArray()
        app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        idleUntil { reply.done }
        assertEquals(true, reply.value)
        assertEquals(true, app.dart.call(channel, "hasExerciseRoutesPermission").value)
        // Granted already: no dialog opens.
        assertEquals(true, app.dart.call(channel, "requestExerciseRoutesPermission").value)
        assertSame(request, shadowOf(app.get()).lastRequestedPermission)
    }
}
