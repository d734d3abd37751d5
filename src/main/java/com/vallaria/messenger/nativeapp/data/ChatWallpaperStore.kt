/*
 * Persists each scope's wallpaper choice as a string in SharedPreferences and saves custom images
 * as JPEG files under filesDir/ChatWallpapers. kind() parses the stored string back. Every
 * successful setter rewrites the string, deletes or writes the file, and then increments revision.
 * revision is Compose state, so UI that reads it recomposes and re-queries. get() hands out one
 * shared instance.
 */
package com.vallaria.messenger.nativeapp.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileOutputStream

class ChatWallpaperStore(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Counts changes only. It holds no wallpaper data itself.
     */
    var revision by mutableIntStateOf(0)
        private set

    // Stored values: "default", "custom" or "preset:<id>".
    fun kind(forScope: ChatWallpaperScope): ChatWallpaperKind {
        // A missing key yields "default", and an empty string is also treated as Default below.
        val raw = prefs.getString(key(forScope), "default") ?: ""
        return when {
            raw.isEmpty() || raw == "default" -> ChatWallpaperKind.Default
            raw == "custom" -> ChatWallpaperKind.Custom
            raw.startsWith("preset:") -> {
                val id = raw.removePrefix("preset:")
                // For example, "preset:violetMist" becomes Preset("violetMist"), but an id missing
                // from All gives Default.
                if (ChatWallpaperPreset.preset(id) != null) ChatWallpaperKind.Preset(id) else ChatWallpaperKind.Default
            }
            else -> ChatWallpaperKind.Default
        }
    }

    fun setDefault(forScope: ChatWallpaperScope) {
        // The file is deleted first so switching away from custom leaves no stale JPEG behind.
        removeCustomFile(forScope)
        prefs.edit().putString(key(forScope), "default").apply()
        bump()
    }

    fun setPreset(presetId: String, forScope: ChatWallpaperScope) {
        // An unknown id is ignored, with no change to prefs or files and no revision bump.
        if (ChatWallpaperPreset.preset(presetId) == null) return
        removeCustomFile(forScope)
        prefs.edit().putString(key(forScope), "preset:$presetId").apply()
        bump()
    }

    fun setCustomImageBytes(bytes: ByteArray, forScope: ChatWallpaperScope): Boolean {
        // Undecodable bytes return false before anything is written, so the previous choice stays.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return false
        return try {
            FileOutputStream(customFile(forScope, createDir = true)).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 82, out)
            }
            if (!bitmap.isRecycled) bitmap.recycle()
            // The pref is only set to "custom" after the JPEG write completes without throwing.
            prefs.edit().putString(key(forScope), "custom").apply()
            bump()
            true
        } catch (e: Exception) {
            if (!bitmap.isRecycled) bitmap.recycle()
            false
        }
    }

    fun customFilePath(forScope: ChatWallpaperScope): String? {
        // Checking kind first means a leftover file is not returned once a preset or the default
        // is chosen.
        if (kind(forScope) != ChatWallpaperKind.Custom) return null
        val file = customFile(forScope, createDir = false)
        return if (file.exists()) file.absolutePath else null
    }

    /**
     * For example, Room(3) becomes PREFIX followed by "room.3".
     */
    private fun key(scope: ChatWallpaperScope) = "$PREFIX${scope.storageKey}"

    private fun bump() {
        revision += 1
    }

    private fun wallpaperDir(create: Boolean): File {
        val dir = File(appContext.filesDir, "ChatWallpapers")
        // The directory is created only when writing, so lookups never create it.
        if (create && !dir.exists()) dir.mkdirs()
        return dir
    }

    private fun customFile(scope: ChatWallpaperScope, createDir: Boolean): File =
        File(wallpaperDir(createDir), "${scope.fileStem}.jpg")

    private fun removeCustomFile(scope: ChatWallpaperScope) {
        // Deleting an absent file just returns false. runCatching also swallows any thrown
        // exception.
        runCatching { customFile(scope, createDir = false).delete() }
    }

    companion object {
        private const val PREFS = "yoyo_prefs"
        private const val PREFIX = "yoyo.chatWallpaper."

        @Volatile
        private var instance: ChatWallpaperStore? = null

        fun get(context: Context): ChatWallpaperStore =
            instance ?: synchronized(this) {
                instance ?: ChatWallpaperStore(context).also { instance = it }
            }
    }
}
