package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState

/**
 * Supplies the media viewer grid: one cell per viewer item, keyed by position and item.
 */
private class MediaViewerGridContent(
    private val viewerItems: List<ChatMediaViewerItem>,
    private val peerUserId: Int,
    private val roomId: Int,
    private val mediaViewerDelegate: MutableState<ChatMediaViewerState?>,
) : (LazyGridScope) -> Unit {
    override fun invoke(grid: LazyGridScope) {
        grid.items(
            viewerItems.size,
            key = { index -> ChatMediaViewerKey(index, viewerItems[index]) },
            contentType = { null },
            itemContent = { index ->
                GridItemContent(index, viewerItems[index], peerUserId, roomId, viewerItems, mediaViewerDelegate)
            },
        )
    }
}
