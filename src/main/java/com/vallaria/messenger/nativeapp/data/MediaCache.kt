package com.vallaria.messenger.nativeapp.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * On-disk media cache for photos / videos / files / stickers (gifs).
 *
 * Layout: [filesDir]/media_cache/<sha1(cacheKey)>
 *   - plaintext media  → keyed by the URL's cache key (or the raw URL)
 *   - E2EE media       → keyed by "e2ee:" + the URL's cache key + ":" + iv
 */
object MediaCache {

    private val http = OkHttpClient()
    private val inFlight = ConcurrentHashMap<String, Mutex>()

    fun dir(context: Context): File =
        File(context.filesDir, "media_cache").apply { if (!exists()) mkdirs() }

    internal fun sha1(s: String): String {
        val d = MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
        // Each byte becomes two hex digits, giving a 40-character name.
        return d.joinToString("") { "%02x".format(it) }
    }

    /** The on-disk file for [url] if already cached, else null. */
    fun localFile(context: Context, url: String): File? {
        val key = MediaUrl.cacheKey(url) ?: url
        val f = File(dir(context), sha1(key))
        return if (f.exists() && f.length() > 0) f else null
    }

    /**
     * Returns the file URL of an already-downloaded copy, else the original
     * URL; null for a null or blank [url]. Pass the raw media [url] (plaintext)
     * OR, for E2EE, call [localDisplayUrl] directly. Never downloads.
     */
    fun resolveForDisplay(context: Context, url: String?): String? {
        if (url.isNullOrBlank()) return null
        val f = localFile(context, url) ?: return url
        return "file://${f.absolutePath}"
    }

    /**
     * Local file URI for an already-cached attachment (E2EE ones keyed by
     * url + iv), else null. Never downloads.
     */
    fun localDisplayUrl(context: Context, meta: FileMeta): String? {
        if (!meta.isEncrypted) {
            // Plaintext (e.g. stickers) → same path key as resolveForDisplay.
            val f = localFile(context, meta.absoluteUrl()) ?: return null
            return "file://${f.absolutePath}"
        }
        val iv = meta.iv ?: return null
        val key = MediaUrl.cacheKey(meta.url) ?: meta.url
        // The iv is part of the key, so the same URL with a different iv gets its own file.
        val cacheKey = "e2ee:$key:$iv"
        val f = File(dir(context), sha1(cacheKey))
        return if (f.exists() && f.length() > 0) "file://${f.absolutePath}" else null
    }

    /**
     * Download plaintext [url] into the on-disk cache (idempotent). Returns the
     * local File or null on failure. De-dupes concurrent fetches of the same
     * key. Runs on the IO dispatcher.
     */
    suspend fun ensureCached(context: Context, url: String?): File? = withContext(Dispatchers.IO) {
        if (url.isNullOrBlank()) return@withContext null
        localFile(context, url)?.let { return@withContext it }

        val key = MediaUrl.cacheKey(url) ?: url
        // Concurrent callers for one key get the same Mutex, so only one of them downloads.
        val mutex = inFlight.getOrPut(key) { Mutex() }
        try {
            mutex.withLock {
                // Re-check after waiting on a concurrent download.
                localFile(context, url)?.let { return@withLock it }

                try {
                    val resolved = MediaUrl.resolve(url) ?: url
                    val request = Request.Builder().url(resolved).get().build()
                    http.newCall(request).execute().use { resp ->
                        if (!resp.isSuccessful) return@withLock null
                        val body = resp.body ?: return@withLock null
                        val out = File(dir(context), sha1(key))
                        // The body goes to a ".part" file first because localFile accepts any
                        // non-empty file under the final name, and a half-written one would pass.
                        val tmp = File(dir(context), out.name + ".part")
                        try {
                            FileOutputStream(tmp).use { body.byteStream().copyTo(it) }
                            // An empty body counts as a failure, since localFile treats
                            // zero-length files as not cached.
                            if (tmp.length() <= 0) {
                                tmp.delete()
                                return@withLock null
                            }
                            // The old file is deleted first because renameTo can fail when the
                            // target already exists.
                            if (out.exists()) out.delete()
                            if (!tmp.renameTo(out)) {
                                // Fallback when rename fails: copy.
                                tmp.copyTo(out, overwrite = true)
                                tmp.delete()
                            }
                            out.takeIf { it.length() > 0 }
                        } catch (e: Exception) {
                            tmp.delete()
                            // The partial file is removed, and the rethrow reaches the outer
                            // catch, which returns null.
                            throw e
                        }
                    }
                } catch (_: Exception) {
                    null
                }
            }
        } finally {
            // The two-argument remove drops the entry only while it still maps to this mutex, so
            // it never evicts a newer mutex another caller has put in.
            inFlight.remove(key, mutex)
        }
    }

    /** Wipe the whole media cache. Best-effort. */
    fun clearAll(context: Context) {
        try {
            val d = dir(context)
            if (d.exists()) {
                // Only direct children are deleted. listFiles returns null if the directory can't
                // be read.
                d.listFiles()?.forEach { it.delete() }
            }
        } catch (_: Exception) {
        }
    }
}
