package com.lanvotro.imite

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

private fun exec(vararg command: String) = assertEquals(0, ProcessBuilder(*command).inheritIO().start().waitFor())

private val keyStore: File by lazy {
    File(Files.createTempDirectory("keys").toFile(), "test.jks").also {
        exec("keytool", "-genkeypair", "-keystore", it.path, "-storepass", "secret", "-alias", "test", "-keyalg", "RSA", "-dname", "CN=test", "-validity", "2")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class])
class UpdateInstallerChannelTest {
    private val channel = "com.lanvotro.imite/app_update_installer"
    private val events = "com.lanvotro.imite/app_update_installer_events"
    private val context = RuntimeEnvironment.getApplication()
    private val app = run {
        // As in a new process: no earlier activity's Dart listens, nothing is buffered.
        UpdateInstallerChannel.detach()
        UpdateInstallerChannel.pendingEvent = null
        launch()
    }

    /** A small apk: aapt packs just a manifest, apksigner signs it with the test key. */
    private fun apk(packageName: String, versionCode: Int): File {
        val dir = Files.createTempDirectory("apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" android:versionCode="$versionCode" />""")
        val apk = File(dir, "update.apk")
        exec("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
        exec("apksigner", "sign", "--ks", keyStore.path, "--ks-pass", "pass:secret", "--min-sdk-version", "24", "--v4-signing-enabled", "false", apk.path)
        return apk
    }

    private fun precheck(arguments: Any?) = app.dart.call(channel, "precheckApk", arguments).value as Map<*, *>

    /**
     * Dart installs a newer apk. Robolectric's installer reports the commit at once and without extras (so
     * the receiver reads session -1 and a failure); that report is pulled off here, before Dart listens.
     */
    private fun install(): Int {
        val apk = apk(context.packageName, 2)
        val sessionId = app.dart.call(channel, "installApk", mapOf("apkPath" to apk.path)).value as Int
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-1, (app.dart.call(channel, "consumePendingInstallEvent").value as Map<*, *>)["sessionId"])
        return sessionId
    }

    /** The system installer fills the session's status into the PendingIntent that the commit handed it. */
    private fun installerSays(sessionId: Int, status: Int, confirm: Intent? = null) {
        val report = Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId).putExtra(PackageInstaller.EXTRA_STATUS, status)
        confirm?.let { report.putExtra(Intent.EXTRA_INTENT, it) }
        val committed = Intent(context, UpdateInstallReceiver::class.java).setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
        PendingIntent.getBroadcast(context, sessionId, committed, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(context, 0, report)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Any?.event() = (this as Map<*, *>).let { listOf(it["event"], it["sessionId"], it["statusName"], it["launched"]) }

    @Test
    fun precheckAcceptsOnlyANewerApkOfThisAppUnderItsCertificate() {
        assertEquals("file_missing", precheck(mapOf("apkPath" to "/sdcard/none.apk"))["reason"])
        assertEquals("file_missing", precheck(" ")["reason"])
        val notAnApk = File.createTempFile("update", ".apk").apply { writeText("not a zip") }
        assertEquals("invalid_apk", precheck(notAnApk.path)["reason"])
        assertEquals("package_mismatch", precheck(apk("com.example.other", 9).path)["reason"])
        val same = precheck(mapOf("apkPath" to apk(context.packageName, 1).path))
        assertEquals(listOf(false, "version_downgrade", 1L, 1L), listOf(same["ok"], same["reason"], same["apkVersionCode"], same["installedVersionCode"]))
        val newer = apk(context.packageName, 2).path
        assertEquals(listOf(true, "signature_unknown", 2L), precheck(newer).let { listOf(it["ok"], it["reason"], it["apkVersionCode"]) })

        // Once the installed app's certificate is known, only an apk under the same certificate passes.
        val installed = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        installed.signatures = arrayOf(Signature(byteArrayOf(48, 3, 2, 1, 7)))
        assertEquals(listOf(false, "signature_mismatch"), precheck(newer).let { listOf(it["ok"], it["reason"]) })
        installed.signatures = context.packageManager.getPackageArchiveInfo(newer, PackageManager.GET_SIGNATURES)!!.signatures
        assertEquals(listOf(true, null), precheck(newer).let { listOf(it["ok"], it["reason"]) })
    }

    @Test
    fun installCommitsASessionAndTheInstallersBroadcastsBecomeEvents() {
        val sessionId = install()
        val received = app.dart.listenFromDart(events)
        val session = context.packageManager.packageInstaller.getSessionInfo(sessionId)!!
        assertEquals(context.packageName, session.appPackageName)

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        installerSays(sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        assertEquals(confirm.action, shadowOf(app.get()).nextStartedActivity.action)
        installerSays(sessionId, PackageInstaller.STATUS_SUCCESS)
        assertEquals(listOf(
            listOf("pending_user_action", sessionId, "STATUS_PENDING_USER_ACTION", true),
            listOf("install_result", sessionId, "STATUS_SUCCESS", false),
        ), received.map { it.event() })

        assertEquals("INVALID_ARGS", app.dart.call(channel, "installApk", mapOf("apkPath" to "")).errorCode)
    }

    @Test
    fun withoutAListenerTheLastEventWaitsForAPullOrAListen() {
        val sessionId = install()
        installerSays(sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION) // no confirm page: a failure
        installerSays(sessionId, 99)
        assertEquals(listOf("install_result", sessionId, "STATUS_UNKNOWN_99", false), app.dart.call(channel, "consumePendingInstallEvent").value.event())
        assertNull(app.dart.call(channel, "consumePendingInstallEvent").value)

        installerSays(sessionId, PackageInstaller.STATUS_FAILURE_STORAGE)
        assertEquals(listOf(listOf("install_result", sessionId, "STATUS_FAILURE_STORAGE", false)), app.dart.listenFromDart(events).map { it.event() })
        assertNull(app.dart.call(channel, "consumePendingInstallEvent").value)
    }

    @Test
    fun aConfirmPageThatArrivesWhilePausedOpensOnResume() {
        val sessionId = install()
        val received = app.dart.listenFromDart(events)
        app.pause()
        installerSays(sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        assertNull(shadowOf(app.get()).nextStartedActivity)
        app.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app.get()).nextStartedActivity.action)
        assertEquals(listOf(false, true), received.map { (it as Map<*, *>)["launched"] })
        app.pause().resume()
        assertNull(shadowOf(app.get()).nextStartedActivity)
    }

    @Test
    fun unknownSourcesPermissionSettingsAndCacheSpace() {
        assertEquals(false, app.dart.call(channel, "canRequestPackageInstalls").value)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, app.dart.call(channel, "canRequestPackageInstalls").value)
        assertEquals(true, app.dart.call(channel, "openUnknownSourceSettings").value)
        val settings = shadowOf(app.get()).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")), listOf(settings.action, settings.data))
        assertTrue(app.dart.call(channel, "getCacheAvailableBytes").value is Long)
    }
}
