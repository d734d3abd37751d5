/*
 * Reads a captured camera image from a content URI and turns it into one pending media draft, then
 * sets the review flag; if no bytes can be read, both states stay unchanged.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.ChatMediaDraft

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun takePictureDraft(
    context: Context,
    uri: Uri,
    pendingMediaDrafts: MutableState<List<ChatMediaDraft>>,
    showMediaDraftReview: MutableState<Boolean>
) {
    // Reading runs on the IO dispatcher; any exception becomes null, and a null or empty result
    // returns early.
    val bytes = withContext(Dispatchers.IO) {
        runCatching {
            // Read the image up to three times, pausing after an empty read; the first non-empty
            // read wins.
            var result: ByteArray? = null
            for (attempt in 0 until 3) {
                val read = context.contentResolver.openInputStream(uri)?.use { input -> input.readBytes() }
                result = read
                if (read != null && read.isNotEmpty()) break
                // There is no pause after the last attempt, so there are at most two 60 ms waits.
                if (attempt < 2) delay(60)
            }
            result?.takeIf { value -> value.isNotEmpty() }
        }.getOrNull()
    } ?: return
    // Replaces, rather than appends to, any earlier drafts.
    pendingMediaDrafts.value = listOf(
        ChatMediaDraft(
            id = "room-camera-${System.nanoTime()}",
            bytes = bytes,
            filename = "camera.jpg",
            mime = "image/jpeg",
            previewUri = uri.toString()
        )
    )
    showMediaDraftReview.value = true
}
