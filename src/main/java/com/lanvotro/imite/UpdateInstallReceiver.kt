/*
 * Receives PackageInstaller status broadcasts tagged with ACTION_INSTALL_STATUS and hands them to
 * UpdateInstallerChannel. A pending-user-action status is forwarded with the system confirmation
 * intent; every other status is forwarded as a plain session result.
 */
package com.lanvotro.imite

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

class UpdateInstallReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_INSTALL_STATUS = "com.lanvotro.imite.ACTION_UPDATE_INSTALL_STATUS"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        if (intent.action != ACTION_INSTALL_STATUS) return

        // -1 marks a broadcast that carries no session id.
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // A missing status is treated as a failure.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // From API 33 the typed getParcelableExtra is used; older releases use the deprecated
            // untyped form.
            val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_INTENT)
            }
            UpdateInstallerChannel.handlePendingUserAction(
                sessionId,
                confirmIntent,
                message
            )
            return
        }

        UpdateInstallerChannel.handleInstallStatus(
            sessionId,
            status,
            message
        )
    }
}
