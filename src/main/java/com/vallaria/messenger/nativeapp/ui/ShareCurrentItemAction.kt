/*
 * Shares the item on the pager's current page by exporting it to a file, building a share intent
 * and opening the system chooser. The caller-owned saving flag acts as a busy guard, and
 * statusText receives any failure message.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.MediaOutboundShare
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Export + system sheet for the current page item. */
internal class ShareCurrentItemAction(
    private val items: List<ChatMediaViewerItem>,
    private val pagerState: PagerState,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val context: Context,
    private val peerUserId: Int,
    private val roomId: Int?,
    private val statusText: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Ignores taps while an earlier share is still running.
        if (saving.value) return
        // An out-of-range page yields null, so nothing happens and saving stays false.
        val item = items.getOrNull(pagerState.currentPage) ?: return
        // Set before launching, so a second tap before the coroutine starts is already ignored.
        saving.value = true
        scope.launch {
            statusText.value = null
            try {
                val fileName = if (item.isVideo) "video.mp4" else "photo.jpg"
                val file =
                    MediaOutboundShare.exportShareFile(
                        context,
                        item.meta,
                        peerUserId,
                        fileName,
                        roomId,
                    )
                val send = MediaOutboundShare.shareIntent(context, file)
                // The chooser is started on the main dispatcher, whatever dispatcher the scope
                // uses.
                withContext(Dispatchers.Main) {
                    context.startActivity(Intent.createChooser(send, "Share via"))
                }
            } catch (e: Exception) {
                // Any exception from export or chooser becomes the status text, with a fallback
                // when it carries no message.
                statusText.value = e.message ?: "Share failed"
            } finally {
                // Runs on success, failure and cancellation alike, so the guard is released after
                // each attempt.
                saving.value = false
            }
        }
    }
}
