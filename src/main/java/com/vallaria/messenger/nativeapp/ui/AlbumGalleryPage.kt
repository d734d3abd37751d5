/*
 * Shows one album item as a pager page, where the resolved media URL and the item type pick an
 * encrypted-media notice, a video player or an image. A long press passes the item and its page
 * index to onLongPressItem, and a tap does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.AlbumItem

/** One page of the album gallery pager; only the current page plays its video. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun AlbumGalleryPage(
    page: Int,
    items: List<AlbumItem>,
    peerUserId: Int,
    roomId: Int?,
    onLongPressItem: (AlbumItemActionTarget) -> Unit,
    pagerState: PagerState,
) {
    // page must be a valid index into items, or this throws.
    val item = items[page]
    // A null result means the media cannot be shown and selects the notice below.
    val url = rememberResolvedMediaUrl(item.asFileMeta(), peerUserId, roomId)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .combinedClickable(
                onLongClick = { onLongPressItem(AlbumItemActionTarget(item, page)) },
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (url == null) {
            Text("\ud83d\udd12 Encrypted media", color = Color.White, fontSize = 14.sp)
        } else if (item.isVideo) {
            // Only the page the pager reports as current gets autoPlay true, and reading
            // currentPage here ties this to pager moves.
            ChatVideoPlayer(
                url,
                Modifier.fillMaxWidth().height(360.dp),
                autoPlay = page == pagerState.currentPage,
                showControls = true,
            )
        } else {
            // Fit scales the image so all of it stays visible within the page.
            YoyoAsyncImage(
                url,
                null,
                Modifier.fillMaxSize(),
                ContentScale.Fit,
                1600,
            )
        }
    }
}
