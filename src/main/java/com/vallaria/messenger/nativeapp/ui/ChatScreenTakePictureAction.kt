package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMediaDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class ChatScreenTakePictureAction(
    private val uri: Uri,
    private val context: Context,
    private val pendingMediaDrafts: MutableState<List<ChatMediaDraft>>,
    private val showMediaDraftReview: MutableState<Boolean>
) {
    /**
     * Any exception, null or empty read returns early and leaves the drafts and the review flag
     * unchanged.
     */
    suspend operator fun invoke() {
        val bytes = withContext(Dispatchers.IO) {
            runCatching { context.readCameraAttempts(uri) }.getOrNull()
        } ?: return
        // Replaces the whole list, so the review holds only this capture; nanoTime gives each
        // capture its own id.
        pendingMediaDrafts.value = listOf(
            ChatMediaDraft(
                id = "camera-${System.nanoTime()}",
                bytes = bytes,
                filename = "camera.jpg",
                mime = "image/jpeg",
                previewUri = uri.toString()
            )
        )
        showMediaDraftReview.value = true
    }

    // Reads the captured image up to three times, waiting briefly after an empty read except on the
    // last attempt.
    private suspend fun Context.readCameraAttempts(uri: Uri): ByteArray? {
        var bytes: ByteArray? = null
        for (attempt in 0 until 3) {
            bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            // Stops at the first non-empty read; the third attempt never waits, so delays total at
            // most 120 ms.
            if (bytes?.isNotEmpty() == true || attempt == 2) break
            delay(60)
        }
        val orig = bytes?.takeIf { it.isNotEmpty() } ?: return null
        return orig.normalizeCameraJpegBytes() ?: orig
    }
}
