package com.vallaria.messenger.nativeapp.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Decrypt + cache E2EE attachments for in-app display. */
object E2eeMedia {
    /**
     * A single client shared by every download this object makes.
     */
    private val http = OkHttpClient()

    fun localDisplayUrl(context: Context, meta: FileMeta): String? =
        MediaCache.localDisplayUrl(context, meta)

    suspend fun resolveForDisplay(
        context: Context,
        meta: FileMeta,
        peerUserId: Int,
        e2ee: E2eeManager,
        /** When positive, media is decrypted with the room key instead of the peer wraps. */
        roomId: Int? = null,
    ): String? = withContext(Dispatchers.IO) {
        localDisplayUrl(context, meta)?.let { return@withContext it }
        if (meta.isEncrypted) {
            val iv = meta.iv ?: return@withContext null
            val cacheUrl = MediaUrl.cacheKey(meta.url) ?: meta.url
            // The iv is part of the key, so the same URL with a different iv gets its own cache
            // file.
            val plainKey = "e2ee:$cacheUrl:$iv"
            val cacheFile = File(MediaCache.dir(context), MediaCache.sha1(plainKey))
            // An empty file counts as missing and is fetched again.
            if (cacheFile.exists() && cacheFile.length() > 0) {
                return@withContext "file://${cacheFile.absolutePath}"
            }
            val plain = try {
                val resolvedUrl = MediaUrl.resolve(meta.url) ?: meta.url
                val req = Request.Builder().url(resolvedUrl).get().build()
                // A non-success response or a missing body returns null from the whole call, not
                // just from this block.
                val cipherBytes = http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    resp.body?.bytes() ?: return@withContext null
                }
                // Only a positive roomId selects room-key decryption; null or 0 uses the peer
                // wraps.
                if (roomId != null && roomId > 0) {
                    e2ee.decryptRoomMediaBytes(cipherBytes, iv, roomId)
                } else {
                    e2ee.decryptMediaBytes(cipherBytes, iv, peerUserId, meta.wraps)
                }
            } catch (e: Exception) {
                return@withContext null
            } ?: return@withContext null
            try {
                FileOutputStream(cacheFile).use { it.write(plain) }
            } catch (e: Exception) {
                // Removes a partly written file, which would otherwise pass the non-empty check
                // above and be served truncated.
                cacheFile.delete()
                return@withContext null
            }
            "file://${cacheFile.absolutePath}"
        } else {
            val abs = meta.absoluteUrl()
            // Falls back to the remote absolute URL when local caching yields nothing.
            MediaCache.ensureCached(context, abs)?.let { "file://${it.absolutePath}" } ?: abs
        }
    }
}
