package com.lanvotro.imite

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A sharing app's provider: the display name and MIME type ride on the uri's query. */
class TrackProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { uri.getQueryParameter("name")?.let { addRow(arrayOf(it)) } }
    override fun getType(uri: Uri): String? = uri.getQueryParameter("mime")
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class TrackImportTest {
    private val channel = "com.lanvotro.imite/kml_gpx_import"
    private val app = launch()
    private val inbox = File(app.get().cacheDir, "import_inbox")

    init {
        Robolectric.setupContentProvider(TrackProvider::class.java, "tracks")
    }

    private fun shared(path: String, body: String, name: String? = null, mime: String? = null): Uri {
        val uri = Uri.parse("content://tracks/$path").buildUpon().apply {
            name?.let { appendQueryParameter("name", it) }
            mime?.let { appendQueryParameter("mime", it) }
        }.build()
        shadowOf(app.get().contentResolver).registerInputStream(uri, ByteArrayInputStream(body.toByteArray()))
        return uri
    }

    private fun view(uri: Uri) = app.newIntent(Intent(Intent.ACTION_VIEW, uri))

    @Test
    fun aSharedTrackIsCopiedUnderASafeNameAndParkedUntilDartPulls() {
        val uri = shared("1", "<gpx/>", name = "a/b:c.gpx", mime = "application/gpx+xml")
        app.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri))
        val file = File(inbox, "a_b_c.gpx")
        assertEquals(Uri.fromFile(file).toString(), app.dart.call(channel, "consumePendingImport").value)
        assertEquals("<gpx/>", file.readText())
        assertNull(app.dart.call(channel, "consumePendingImport").value)
        assertTrue(app.dart.sentToDart.isEmpty())
    }

    @Test
    fun afterDartsPullFilesArePushedWithAnExtensionFromTheMimeOrTheHead() {
        app.dart.call(channel, "consumePendingImport")
        view(shared("2", "<kml/>", name = "track", mime = "application/vnd.google-earth.kml+xml"))
        view(shared("3", "0123\u0000\u0000\u0000\u0000.FIT....", mime = "application/octet-stream"))
        view(shared("4", "\uFEFF  <?xml version=\"1.0\"?><TrainingCenterDatabase>"))
        view(Uri.parse("file:///sdcard/Download/ride.gpx"))
        view(Uri.parse("https://example.org/ride.gpx"))
        val pushed = app.dart.sentToDart.map { (ch, call) -> assertEquals(channel to "importFile", ch to call.method); call.arguments as String }
        assertEquals(4, pushed.size)
        assertEquals(Uri.fromFile(File(inbox, "track.kml")).toString(), pushed[0])
        assertTrue(pushed[1], pushed[1].endsWith(".fit") && !pushed[1].endsWith(".fit.fit"))
        assertTrue(pushed[2], pushed[2].endsWith(".tcx"))
        assertEquals("file:///sdcard/Download/ride.gpx", pushed[3])
        assertEquals("<kml/>", File(inbox, "track.kml").readText())
    }
}
