/*
 * Turns an attachment into a standalone copy in app cache and wraps that copy in a SEND intent.
 * resolveDisplayUrl picks the best source: a local cached copy first, then E2eeMedia for encrypted
 * media, then a cached download of the remote URL. exportShareFile turns that result into a real
 * File and copies it under cacheDir/shared_media with a unique name. It also picks a MIME type, so
 * shareIntent must be given the ExportedFile that exportShareFile returns.
 */
package com.vallaria.messenger.nativeapp.data

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.vallaria.messenger.nativeapp.YoyoApp
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves encrypted/plain attachments to a real file in app cache,
 * then exposes FileProvider URIs for SEND intents.
 */
object MediaOutboundShare {

    data class ExportedFile(
        val file: File,
        val mime: String,
    )

    suspend fun resolveDisplayUrl(
        context: Context,
        meta: FileMeta,
        peerUserId: Int,
        roomId: Int? = null,
    ): String? = withContext(Dispatchers.IO) {
        MediaCache.localDisplayUrl(context, meta)?.let { return@withContext it }
        if (meta.isEncrypted) {
            // Encrypted media needs the application's e2ee instance, so without it null is
            // returned instead of falling through to the plain download path.
            val e2ee = (context.applicationContext as? YoyoApp)?.e2ee ?: return@withContext null
            return@withContext E2eeMedia.resolveForDisplay(context, meta, peerUserId, e2ee, roomId)
        }
        val url = meta.absoluteUrl()
        MediaCache.ensureCached(context, url)?.let { return@withContext "file://${it.absolutePath}" }
        url
    }

    suspend fun exportShareFile(
        context: Context,
        meta: FileMeta,
        peerUserId: Int,
        fallbackName: String,
        roomId: Int? = null,
    ): ExportedFile = withContext(Dispatchers.IO) {
        val raw = resolveDisplayUrl(context, meta, peerUserId, roomId)
            ?: error("Secure media unavailable")
        val source = when {
            raw.startsWith("file://", ignoreCase = true) ->
                File(Uri.parse(raw).path.orEmpty())
            raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true) ->
                MediaCache.ensureCached(context, raw) ?: error("Could not download file")
            else -> {
                val f = File(raw)
                if (f.exists()) f else MediaCache.ensureCached(context, raw) ?: error("Could not download file")
            }
        }
        require(source.exists() && source.isFile) { "Could not prepare file" }

        // Example: name "photo" with mime "image/png" gives shareName "photo.png", ext "png" and
        // base "photo", so the copy is "<uuid>-photo.png".
        val name = meta.name.ifBlank { fallbackName }
        val shareName = buildShareFilename(name, meta.mime)
        val ext = shareName.substringAfterLast('.', "")
        val base = shareName.removeSuffix(".$ext").ifBlank { "share" }

        val outDir = File(context.cacheDir, "shared_media").apply { mkdirs() }
        // The random UUID prefix keeps repeated exports of the same attachment name from
        // overwriting one another's files.
        val outFile = File(outDir, "${UUID.randomUUID()}-$base.$ext")
        source.copyTo(outFile, overwrite = true)

        // A blank or generic binary MIME type is replaced by a guess from the file extension.
        val mime = meta.mime.takeIf { it.isNotBlank() && it != "application/octet-stream" }
            ?: guessMimeFromName(shareName)
        ExportedFile(outFile, mime)
    }

    /**
     * The FileProvider authority must match one declared with the name
     * "<packageName>.fileprovider", or getUriForFile throws.
     */
    fun shareIntent(context: Context, exported: ExportedFile): Intent {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            exported.file,
        )
        return Intent(Intent.ACTION_SEND).apply {
            type = exported.mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // Putting the URI in ClipData as well lets FLAG_GRANT_READ_URI_PERMISSION reach the
            // receiving app.
            clipData = ClipData.newUri(context.contentResolver, exported.file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * Example: "a/b" with "video/mp4" becomes "a_b.mp4"; any name that already contains a dot is
     * returned unchanged, and media subtypes are used verbatim, so "image/jpeg" adds "jpeg".
     */
    internal fun buildShareFilename(name: String, mime: String?): String {
        val safe = name.trim()
            .ifEmpty { "share" }
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
        if (safe.contains('.')) return safe
        val ext = when {
            mime.isNullOrBlank() -> ""
            mime.startsWith("image/") -> mime.substringAfter('/')
            mime.startsWith("video/") -> mime.substringAfter('/')
            mime.startsWith("audio/") -> mime.substringAfter('/')
            mime == "application/pdf" -> "pdf"
            else -> MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: ""
        }
        return "$safe.$ext"
    }

    internal fun guessMimeFromName(name: String): String {
        // The extension is lowercased with Locale.ROOT, so matching ignores case, and a name
        // without a dot falls through to application/octet-stream.
        return when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "mp4", "m4v" -> "video/mp4"
            "mov" -> "video/quicktime"
            "m4a" -> "audio/mp4"
            "mp3" -> "audio/mpeg"
            "pdf" -> "application/pdf"
            else -> "application/octet-stream"
        }
    }
}
