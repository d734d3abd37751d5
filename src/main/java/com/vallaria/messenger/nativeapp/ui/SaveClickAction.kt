/*
 * Acts as the click handler for the save button, picking the item on the pager's current page and
 * starting the gallery save in the given coroutine scope. It shares the saving flag and status
 * text with saveMediaToGallery, which sets and clears them.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveClickAction(
    private val items: List<ChatMediaViewerItem>,
    private val pagerState: PagerState,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val context: Context,
    private val peerUserId: Int,
    private val roomId: Int?,
    private val statusText: MutableState<String?>,
    private val onSaved: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Taps made while the flag is still true are ignored, so a save already running does not
        // start a second one.
        if (saving.value) return
        // getOrNull returns null when currentPage has no matching item, for example with an empty
        // list, and the tap then does nothing.
        val item = items.getOrNull(pagerState.currentPage) ?: return
        scope.launch {
            saveMediaToGallery(context, item, peerUserId, roomId, saving, statusText, onSaved)
        }
    }
}
