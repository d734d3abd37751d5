/*
 * Copies a local or downloaded media file into the device's shared media collections and reports
 * the folder and name it was given. saveFromUrl resolves the source to a File, picks the
 * collection and folder from the MIME hint, inserts a MediaStore row, and streams the bytes into
 * it. On Android 10 and later the row stays pending until the copy ends. Every failure comes back
 * as a failed Result.
 */
package com.vallaria.messenger.nativeapp.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves downloaded media into the device's shared storage (MediaStore), under a YOYO folder. */
class MediaSaveService(context: Context) {
    private val appContext = context.applicationContext

    /**
     * [url] is a file:// URL of a cached or decrypted copy, a plain path, or an http(s) URL that is
     * downloaded through [MediaCache] first. The result is the saved item's folder and name.
     */
    suspend fun saveFromUrl(url: String, fileName: String, mimeHint: String): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                val source = when {
                    url.startsWith("file://", ignoreCase = true) -> File(Uri.parse(url).path.orEmpty())
                    url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true) ->
                        MediaCache.ensureCached(appContext, url) ?: error("Could not download media")
                    else -> File(url)
                }
                // Also rejects directories and missing files, before any gallery row is created.
                require(source.isFile) { "Could not load media" }
                // Only video/ and audio/ prefixes are special; "image/png", "application/pdf" and
                // a blank hint all go to Pictures.
                val (collection, folder) = when {
                    mimeHint.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
                    mimeHint.startsWith("audio/") -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MUSIC
                    else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES
                }
                // "clips/a.mp4" gives "a.mp4"; "clips/" leaves a blank name, so a timestamped name
                // is used.
                val name = fileName.substringAfterLast('/').ifBlank { "yoyo_${System.currentTimeMillis()}" }
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeHint)
                    // Before Android 10 the item lands in the collection's default folder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "$folder/YOYO")
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                }
                val resolver = appContext.contentResolver
                val item = resolver.insert(collection, values) ?: error("Could not create the gallery item")
                try {
                    val out = resolver.openOutputStream(item) ?: error("Could not write the gallery item")
                    out.use { o -> source.inputStream().use { it.copyTo(o) } }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        resolver.update(item, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                    }
                } catch (e: Exception) {
                    // Removes the half-written row, then rethrows so runCatching reports the
                    // failure.
                    resolver.delete(item, null, null)
                    throw e
                }
                "$folder/YOYO/$name"
            }
        }
}
