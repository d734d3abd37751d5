/*
 * Fills a lazy grid with one square cell per media viewer item. Every cell gets the full item list
 * and the same mutable viewer state. A tap writes ChatMediaViewerState(items, index), and whatever
 * observes that state opens the viewer on that item. Images load from a url resolved separately in
 * each cell, while videos only show a play icon.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * peerUserId and roomId are used only to resolve image urls in each cell.
 */
private class MediaViewerGridContent(
    private val viewerItems: List<ChatMediaViewerItem>,
    private val peerUserId: Int,
    private val roomId: Int,
    private val mediaViewerDelegate: MutableState<ChatMediaViewerState?>,
) : (LazyGridScope) -> Unit {
    override fun invoke(grid: LazyGridScope) {
        // Each key pairs the position with the item. contentType always returns null, so all cells
        // count as a single content type.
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

/**
 * One square cell of the media grid; a tap opens the viewer over [items] at [index]. Videos show
 * a play mark instead of a frame.
 */
@Composable
internal fun GridItemContent(
    index: Int,
    item: ChatMediaViewerItem,
    peerUserId: Int,
    roomId: Int?,
    items: List<ChatMediaViewerItem>,
    mediaViewer: MutableState<ChatMediaViewerState?>,
) {
    // aspectRatio(1f) makes the cell square. Clipping comes before the background, so the dark
    // fill gets rounded corners.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.DarkGray)
            .clickable { mediaViewer.value = ChatMediaViewerState(items, index) },
        contentAlignment = Alignment.Center,
    ) {
        // Video cells never resolve a url or load an image.
        if (item.isVideo) {
            Icon(Icons.Default.PlayArrow, contentDescription = item.name, tint = Color.White)
        } else {
            val url = rememberResolvedMediaUrl(item.meta, peerUserId, roomId)
            // When no url resolves, the cell shows a small text glyph instead of an image.
            if (url != null) {
                YoyoAsyncImage(url, item.name, Modifier.fillMaxSize(), ContentScale.Crop, 320)
            } else {
                Text("\uD83D\uDD12", fontSize = 18.sp)
            }
        }
    }
}
