/*
 * Renders one page of a full-screen media pager, choosing among a locked-media notice, a video
 * player or a fitted image for the item at the given index. It resolves a display URL for that
 * item and treats a null URL as media that cannot be shown. It compares the page index against the
 * pager's current page, so only the page in view plays video. Bottom padding depends on the item
 * count, so single-item viewers use the full height.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PagerScope.PagerPageContent(
    page: Int,
    items: List<ChatMediaViewerItem>,
    peerUserId: Int,
    roomId: Int?,
    pagerState: PagerState,
) {
    // The page index must be valid for the list, because a direct index throws on out-of-range
    // values rather than returning null.
    val item = items[page]
    // A null result routes the page to the encrypted-media notice below, so the later branches
    // always receive a non-null URL.
    val url = rememberResolvedMediaUrl(item.meta, peerUserId, roomId)
    // As a swipe settles, the previous page stops matching currentPage and recomposes into the
    // placeholder, which drops its player.
    val active = page == pagerState.currentPage
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        when {
            url == null -> Text(
                "\uD83D\uDD12 Encrypted media",
                color = Color.White,
                fontSize = 14.sp,
            )
            // Only the page currently shown gets a live player; others show a placeholder.
            item.isVideo -> if (active) {
                // Padding is 88 dp at the bottom with more than one item (for example 3 items
                // gives 88 dp) and 8 dp for a single item.
                ChatVideoPlayer(
                    url = url,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = if (items.size > 1) 88.dp else 8.dp),
                    mimeType = item.mime,
                    autoPlay = true,
                    showControls = true,
                    fullscreenLayout = true,
                )
            } else {
                // This static black frame with a dimmed play icon holds the place of a video that
                // is not on the current page.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = Color.White.copy(alpha = 0.7f),
                    )
                }
            }
            else -> YoyoAsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = if (items.size > 1) 88.dp else 0.dp)
                    .padding(8.dp),
                contentScale = ContentScale.Fit,
                thumbnailMaxPx = null,
            )
        }
    }
}
