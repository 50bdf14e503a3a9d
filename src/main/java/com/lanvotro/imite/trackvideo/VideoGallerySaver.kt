/*
 * Copies an existing MP4 file into the shared Movies/WOLO album so that it shows up in the device
 * gallery. The single public entry point checks the source file and builds a cleaned display name,
 * then branches on the API level. On Android 10 and later it inserts a pending MediaStore row,
 * streams the bytes into it and then clears the pending flag. On older versions it writes a file
 * straight into the public Movies directory and asks the media scanner to index it. Both paths
 * return a SaveResult and remove partial output when the copy throws.
 */
package com.lanvotro.imite.trackvideo

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object VideoGallerySaver {
    private const val TAG = "TrackVideo"
    private const val ALBUM_DIR_NAME = "WOLO"

    data class SaveResult(val uri: String, val displayPath: String)

    @Throws(IOException::class)
    fun saveVideo(
        context: Context,
        sourcePath: String,
        rawDisplayName: String?,
    ): SaveResult {
        val sourceFile = File(sourcePath)
        /**
         * Missing, non-regular or zero-length sources fail with IllegalArgumentException before
         * any gallery entry or file is created.
         */
        if (!sourceFile.exists() || !sourceFile.isFile || sourceFile.length() <= 0L) {
            throw IllegalArgumentException("source video file is missing or empty: $sourcePath")
        }

        val displayName = sanitizeDisplayName(rawDisplayName)

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveWithMediaStoreApi29(context, sourceFile, displayName)
        } else {
            saveLegacyMoviesDir(context, sourceFile, displayName)
        }
    }

    @Throws(IOException::class)
    private fun saveWithMediaStoreApi29(
        context: Context,
        srcFile: File,
        displayName: String,
    ): SaveResult {
        val resolver = context.contentResolver
        val collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val relativePath = "${Environment.DIRECTORY_MOVIES}/$ALBUM_DIR_NAME"
        val nowSec = System.currentTimeMillis() / 1000L

        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(MediaStore.Video.Media.RELATIVE_PATH, relativePath)
            put(MediaStore.Video.Media.DATE_ADDED, nowSec)
            put(MediaStore.Video.Media.DATE_MODIFIED, nowSec)
            // While IS_PENDING is 1 the row stays hidden from other apps; the update after the
            // copy sets it to 0 to publish the video.
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }

        val itemUri = resolver.insert(collection, values)
            ?: throw IllegalStateException("MediaStore insert returned null")

        try {
            resolver.openOutputStream(itemUri)?.use { os ->
                FileInputStream(srcFile).use { input ->
                    input.copyTo(os, bufferSize = 64 * 1024)
                }
                os.flush()
            } ?: throw IllegalStateException("MediaStore openOutputStream returned null")

            val publish = ContentValues().apply {
                put(MediaStore.Video.Media.IS_PENDING, 0)
            }
            resolver.update(itemUri, publish, null, null)

            Log.i(TAG, "GallerySaver: saved via MediaStore uri=$itemUri path=$relativePath/$displayName")
            return SaveResult(uri = itemUri.toString(), displayPath = "$relativePath/$displayName")
        } catch (e: Exception) {
            try {
                resolver.delete(itemUri, null, null)
            } catch (_: Exception) {
            }
            throw e
        }
    }

    @Throws(IOException::class)
    private fun saveLegacyMoviesDir(
        context: Context,
        srcFile: File,
        displayName: String,
    ): SaveResult {
        val moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        val albumDir = File(moviesDir, ALBUM_DIR_NAME)
        if (!albumDir.exists() && !albumDir.mkdirs()) {
            throw IllegalStateException("failed to create directory: ${albumDir.absolutePath}")
        }

        val destFile = resolveUniqueFile(albumDir, displayName)
        try {
            FileInputStream(srcFile).use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output, bufferSize = 64 * 1024)
                    // Syncing the descriptor pushes the bytes to storage before the media scanner
                    // is asked to read the file.
                    output.fd.sync()
                }
            }
        } catch (e: Exception) {
            if (destFile.exists()) {
                destFile.delete()
            }
            throw e
        }

        // The callback is null and the scan runs asynchronously, so this method may return before
        // the file is indexed.
        MediaScannerConnection.scanFile(
            context.applicationContext,
            arrayOf(destFile.absolutePath),
            arrayOf("video/mp4"),
            null,
        )

        Log.i(TAG, "GallerySaver: saved legacy file=${destFile.absolutePath}")
        return SaveResult(uri = Uri.fromFile(destFile).toString(), displayPath = destFile.absolutePath)
    }

    private fun resolveUniqueFile(dir: File, displayName: String): File {
        var candidate = File(dir, displayName)
        if (!candidate.exists()) return candidate
        // For example, if "clip.mp4" already exists, the new name becomes "clip_" plus the current
        // epoch milliseconds plus ".mp4".
        val base = displayName.removeSuffix(".mp4")
        val suffix = System.currentTimeMillis()
        candidate = File(dir, "${base}_$suffix.mp4")
        return candidate
    }

    private fun sanitizeDisplayName(rawName: String?): String {
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val source = rawName?.trim().orEmpty()
        val base = if (source.isEmpty()) {
            "WOLO_$ts"
        } else {
            // For example, " my:clip.MP4 " is trimmed, loses ".MP4", and has ':' replaced by '-',
            // which gives "my-clip"; backslash, slash, : * ? " < > | and CR/LF are all replaced
            // this way.
            val cleaned = source
                .removeSuffix(".mp4")
                .removeSuffix(".MP4")
                .replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "-")
                .trim()
            // If cleaning leaves nothing, the name falls back to "WOLO_" plus a yyyyMMdd_HHmmss
            // timestamp, as it does for null or blank input.
            cleaned.ifEmpty { "WOLO_$ts" }
        }
        // Cap the base name at 64 characters before adding the extension.
        val capped = if (base.length > 64) base.substring(0, 64) else base
        // After the cap, the returned name is at most 68 characters long, counting the ".mp4"
        // extension.
        return "$capped.mp4"
    }
}
