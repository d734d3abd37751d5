/*
 * Saves one media item to the gallery while driving the shared saving flag and status text that
 * the save button reads. It resolves a display URL and then passes it to MediaSaveService. Both a
 * missing URL and a failed save end as a failed Result, so they share one reporting path.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.MediaOutboundShare
import com.vallaria.messenger.nativeapp.data.MediaSaveService

internal suspend fun saveMediaToGallery(
    context: Context,
    item: ChatMediaViewerItem,
    peerUserId: Int,
    roomId: Int?,
    saving: MutableState<Boolean>,
    statusText: MutableState<String?>,
    onSaved: (String) -> Unit,
) {
    // Status is cleared at the start, so an earlier message never stays visible during a new save.
    saving.value = true
    statusText.value = null
    val url = MediaOutboundShare.resolveDisplayUrl(context, item.meta, peerUserId, roomId)
    // A null URL becomes a failed Result here, and its message is what the user sees.
    val result = if (url == null) {
        Result.failure(Exception("Could not load media"))
    } else {
        MediaSaveService(context).saveFromUrl(
            url = url,
            fileName = item.name,
            mimeHint = item.mime ?: if (item.isVideo) "video/mp4" else "image/jpeg",
        )
    }
    // The flag is cleared before the outcome is reported, so the button is back to its icon when
    // the status text appears.
    saving.value = false
    result
        .onSuccess { label ->
            statusText.value = "Saved to gallery"
            onSaved(label)
        }
        .onFailure { e ->
            statusText.value = e.message ?: "Save failed"
        }
}
