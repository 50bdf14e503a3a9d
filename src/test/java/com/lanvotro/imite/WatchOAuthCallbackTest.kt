/*
 * Checks how a sign-in deep link reaches Dart across the channel's modes. At launch the link is
 * parked: one consumePendingOAuthCallback call returns it, a second returns null, and the import
 * channel does not pick it up. While Dart listens, a later link is pushed at once as
 * onOAuthCallback. After unregisterListener, links are parked again.
 */
package com.lanvotro.imite

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchOAuthCallbackTest {
    private val channel = "com.lanvotro.imite/watch_oauth_callback"

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun theSignInLinkIsParkedThenPushedThenParkedAgainAfterUnregister() {
        WatchOAuthCallbackChannel.detach() // as in a new process: no earlier activity's Dart is listening
        val app = launch(view("wolo://watch-oauth?code=1"))
        assertEquals("wolo://watch-oauth?code=1", app.dart.call(channel, "consumePendingOAuthCallback").value)
        assertNull(app.dart.call(channel, "consumePendingOAuthCallback").value)
        assertNull(app.dart.call("com.lanvotro.imite/kml_gpx_import", "consumePendingImport").value)

        // An upper-case scheme and host, plus an extra path, still count as a sign-in link and are
        // passed on unchanged.
        app.newIntent(view("WOLO://Watch-OAuth/done?code=2"))
        val (sentOn, call) = app.dart.sentToDart.single()
        assertEquals(listOf(channel, "onOAuthCallback", "WOLO://Watch-OAuth/done?code=2"), listOf(sentOn, call.method, call.arguments))

        app.dart.call(channel, "unregisterListener")
        app.newIntent(view("wolo://watch-oauth?code=3"))
        app.newIntent(view("wolo://watch-oauth?code=4"))
        // Nothing more was pushed after unregistering. Only the newest parked link is kept, so
        // code=4 replaces code=3.
        assertEquals(1, app.dart.sentToDart.size)
        assertEquals("wolo://watch-oauth?code=4", app.dart.call(channel, "consumePendingOAuthCallback").value)
    }
}
