/*
 * Builds a full-screen viewer for the images and videos in a chat or room conversation. The two
 * collectors turn messages into one flat list of viewer items with no repeats, and
 * indexOfChatMedia picks which of them to open. ChatMediaViewerDialog shows that list in a
 * horizontal pager, with save, share and close buttons, a page counter, arrows and a thumbnail
 * strip. A single PagerState is shared by the pager, the counter, the arrows and the thumbnails,
 * so any of them turns the same page. The saving and statusText states are handed to both the save
 * and share actions, and while saving is true both buttons are disabled.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.vallaria.messenger.nativeapp.data.AlbumItem
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.RoomMessage

/**
 * Walks the messages in order and emits one image item per image message, one item per album entry
 * (image or video), and one video item per file message whose metadata marks it as video; all
 * other messages are skipped. The when branches are tested in order, so a message flagged as both
 * image and album is only read as an image. Items are de-duplicated by URL, and the first
 * occurrence wins: if messages 5 and 9 hold the same image URL, only message 5's item is kept.
 */
fun collectChatMediaItems(messages: List<ChatMessage>): List<ChatMediaViewerItem> {
    val out = mutableListOf<ChatMediaViewerItem>()
    // Holds the keys already emitted. HashSet.add returns false for a key already present, which
    // is what makes later copies get dropped.
    val seen = HashSet<String>()
    messages.forEach { msg ->
        when {
            msg.isImage -> {
                // return@forEach only skips this message and moves on to the next; it does not
                // leave the function.
                val m = msg.imageMeta() ?: return@forEach
                // A blank URL falls back to a key built from the message id, so media with blank
                // URLs are never merged across different messages.
                val key = m.url.ifBlank { "img-${msg.id}" }
                if (seen.add(key)) {
                    out.add(
                        ChatMediaViewerItem(
                            id = "m${msg.id}",
                            messageId = msg.id,
                            kind = ChatMediaViewerItem.Kind.IMAGE,
                            name = m.name.ifBlank { "image.jpg" },
                            mime = m.mime,
                            meta = m,
                            matchUrl = m.url,
                        ),
                    )
                }
            }
            msg.isAlbum -> {
                // The album index is part of the fallback key, so two blank-URL entries in the
                // same album stay separate. Their ids take the "m<messageId>-a<itemId>" form that
                // indexOfChatMedia matches by suffix.
                msg.albumItems().forEachIndexed { index, item ->
                    val key = item.url.ifBlank { "album-${msg.id}-$index" }
                    if (seen.add(key)) {
                        out.add(
                            ChatMediaViewerItem(
                                id = "m${msg.id}-a${item.id}",
                                messageId = msg.id,
                                kind = if (item.isVideo) ChatMediaViewerItem.Kind.VIDEO else ChatMediaViewerItem.Kind.IMAGE,
                                name = item.name.ifBlank { if (item.isVideo) "video.mp4" else "image.jpg" },
                                mime = item.mime,
                                meta = item.asFileMeta(),
                                matchUrl = item.url,
                            ),
                        )
                    }
                }
            }
            msg.isFile -> {
                val m = msg.fileMeta() ?: return@forEach
                // Only files whose metadata marks them as video reach the viewer; documents and
                // other files are left out.
                if (!m.isVideo) return@forEach
                val key = m.url.ifBlank { "vid-${msg.id}" }
                if (seen.add(key)) {
                    out.add(
                        ChatMediaViewerItem(
                            id = "m${msg.id}",
                            messageId = msg.id,
                            kind = ChatMediaViewerItem.Kind.VIDEO,
                            name = m.name.ifBlank { "video.mp4" },
                            mime = m.mime,
                            meta = m,
                            matchUrl = m.url,
                        ),
                    )
                }
            }
        }
    }
    return out
}

/**
 * Applies exactly the rules of collectChatMediaItems to room messages: the same branch order,
 * dedup keys, id formats and name fallbacks. Keep the two in step, because indexOfChatMedia and
 * toViewerItem depend on those id and URL formats whichever collector built the list.
 */
fun collectRoomMediaItems(messages: List<RoomMessage>): List<ChatMediaViewerItem> {
    val out = mutableListOf<ChatMediaViewerItem>()
    val seen = HashSet<String>()
    messages.forEach { msg ->
        when {
            msg.isImage -> {
                val m = msg.imageMeta() ?: return@forEach
                val key = m.url.ifBlank { "img-${msg.id}" }
                if (seen.add(key)) {
                    out.add(
                        ChatMediaViewerItem(
                            id = "m${msg.id}",
                            messageId = msg.id,
                            kind = ChatMediaViewerItem.Kind.IMAGE,
                            name = m.name.ifBlank { "image.jpg" },
                            mime = m.mime,
                            meta = m,
                            matchUrl = m.url,
                        ),
                    )
                }
            }
            msg.isAlbum -> {
                msg.albumItems().forEachIndexed { index, item ->
                    val key = item.url.ifBlank { "album-${msg.id}-$index" }
                    if (seen.add(key)) {
                        out.add(
                            ChatMediaViewerItem(
                                id = "m${msg.id}-a${item.id}",
                                messageId = msg.id,
                                kind = if (item.isVideo) ChatMediaViewerItem.Kind.VIDEO else ChatMediaViewerItem.Kind.IMAGE,
                                name = item.name.ifBlank { if (item.isVideo) "video.mp4" else "image.jpg" },
                                mime = item.mime,
                                meta = item.asFileMeta(),
                                matchUrl = item.url,
                            ),
                        )
                    }
                }
            }
            msg.isFile -> {
                val m = msg.fileMeta() ?: return@forEach
                if (!m.isVideo) return@forEach
                val key = m.url.ifBlank { "vid-${msg.id}" }
                if (seen.add(key)) {
                    out.add(
                        ChatMediaViewerItem(
                            id = "m${msg.id}",
                            messageId = msg.id,
                            kind = ChatMediaViewerItem.Kind.VIDEO,
                            name = m.name.ifBlank { "video.mp4" },
                            mime = m.mime,
                            meta = m,
                            matchUrl = m.url,
                        ),
                    )
                }
            }
        }
    }
    return out
}

/**
 * Resolves the item to open in three tiers: an exact album-entry id, then a URL match, then the
 * first item of the message, and 0 when nothing matches (including an empty list). For example,
 * messageId 7 with albumItemId "3" finds "m7-a3"; if that id is absent, matchUrl is tried next.
 */
fun indexOfChatMedia(
    items: List<ChatMediaViewerItem>,
    messageId: Int,
    albumItemId: String? = null,
    matchUrl: String? = null,
): Int {
    if (albumItemId != null) {
        // Needs both the message id and the "-a<id>" suffix written by the album branches and
        // toViewerItem.
        val idx = items.indexOfFirst { it.messageId == messageId && it.id.endsWith("-a$albumItemId") }
        if (idx >= 0) return idx
    }
    if (!matchUrl.isNullOrBlank()) {
        // URLs are compared without the query string, so "/files/a.jpg?t=1" matches an item stored
        // as "/files/a.jpg?t=2".
        val clean = matchUrl.substringBefore('?')
        val idx = items.indexOfFirst {
            it.matchUrl == matchUrl ||
                it.matchUrl.substringBefore('?') == clean ||
                it.meta.absoluteUrl().substringBefore('?') == clean
        }
        if (idx >= 0) return idx
    }
    val byMsg = items.indexOfFirst { it.messageId == messageId }
    return if (byMsg >= 0) byMsg else 0
}

/**
 * Full-screen dialog that pages through items starting at startIndex. peerUserId and roomId are
 * passed through to URL resolution, the thumbnails and the save and share actions, and onSaved
 * goes to the save action only.
 */
@Composable
fun ChatMediaViewerDialog(
    items: List<ChatMediaViewerItem>,
    startIndex: Int,
    peerUserId: Int,
    roomId: Int? = null,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit = {},
) {
    // Returns before any state is remembered. With an empty list, lastIndex is -1, and coerceIn(0,
    // -1) would throw IllegalArgumentException.
    if (items.isEmpty()) return

    // The start page is clamped: startIndex 7 with 3 items opens page 2, and -1 opens page 0. The
    // pageCount lambda reads items.size each time it is called.
    val pagerState = rememberPagerState(
        initialPage = startIndex.coerceIn(0, items.lastIndex),
        pageCount = { items.size },
    )
    val thumbState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Both states survive recomposition and are shared by the save and share actions. saving
    // disables both buttons, and statusText drives the message line under the top row.
    val saving = remember { mutableStateOf(false) }
    val statusText = remember { mutableStateOf<String?>(null) }

    // Keep the thumbnail of the current page visible in the strip
    LaunchedEffect(pagerState.currentPage, items.size) {
        // With a single item no thumbnail strip is composed, so there is nothing to scroll.
        if (items.size <= 1) return@LaunchedEffect
        val page = pagerState.currentPage
        // Scrolls only when the current thumbnail is off screen, so swiping between visible
        // thumbnails leaves the strip where it is. The effect re-runs on every page change because
        // it is keyed on currentPage.
        val visible = thumbState.layoutInfo.visibleItemsInfo.any { it.index == page }
        if (!visible) thumbState.animateScrollToItem(page)
    }

    // usePlatformDefaultWidth = false lets the dialog span the full screen width instead of the
    // platform's narrower dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Box children are drawn in order: the pager first, then the controls, status line, arrows
        // and strip stacked on top of it.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                PagerPageContent(
                    page = page,
                    items = items,
                    peerUserId = peerUserId,
                    roomId = roomId,
                    pagerState = pagerState,
                )
            }

            // Top controls
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The action is built with the current page state, so it acts on whatever page is
                // showing when tapped. While saving, the button is disabled and shows a spinner
                // instead of the icon.
                IconButton(
                    onClick = SaveClickAction(
                        items = items,
                        pagerState = pagerState,
                        scope = scope,
                        saving = saving,
                        context = context,
                        peerUserId = peerUserId,
                        roomId = roomId,
                        statusText = statusText,
                        onSaved = onSaved,
                    ),
                    enabled = !saving.value,
                ) {
                    if (saving.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.height(20.dp).width(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(Icons.Default.Download, contentDescription = "Сохранить", tint = Color.White)
                    }
                }
                // Shares the same saving and statusText as the save button and is also disabled
                // during a save; it receives no onSaved callback.
                IconButton(
                    onClick = ShareCurrentItemAction(
                        items = items,
                        pagerState = pagerState,
                        scope = scope,
                        saving = saving,
                        context = context,
                        peerUserId = peerUserId,
                        roomId = roomId,
                        statusText = statusText,
                    ),
                    enabled = !saving.value,
                ) {
                    Icon(Icons.Default.Share, contentDescription = "Переслать", tint = Color.White)
                }
                // With the counter, two weighted spacers center it between the left buttons and
                // the close button. Without it, the one spacer pushes close to the right edge.
                Spacer(Modifier.weight(1f))
                if (items.size > 1) {
                    // Shows a 1-based position: page 0 of 4 items reads "1 / 4".
                    Text(
                        text = "${pagerState.currentPage + 1} / ${items.size}",
                        color = Color.White,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                    Spacer(Modifier.weight(1f))
                } else {
                    Spacer(Modifier.weight(1f))
                }
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White)
                }
            }

            // Drawn 56.dp from the top so it sits below the control row, and only while statusText
            // is non-null.
            statusText.value?.let { line ->
                Text(
                    text = line,
                    color = Color.White,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 56.dp)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }

            // Swipe arrows for multiple items
            if (items.size > 1) {
                // Arrows and the thumbnail strip are composed only when there is more than one
                // item to move between.
                IconButton(
                    onClick = PreviousPageAction(pagerState, items, scope),
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 4.dp)
                        .background(Color.Black.copy(alpha = 0.35f), CircleShape),
                ) {
                    Icon(Icons.Default.KeyboardArrowLeft, contentDescription = null, tint = Color.White)
                }
                IconButton(
                    onClick = NextPageAction(pagerState, items, scope),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 4.dp)
                        .background(Color.Black.copy(alpha = 0.35f), CircleShape),
                ) {
                    Icon(Icons.Default.KeyboardArrowRight, contentDescription = null, tint = Color.White)
                }

                // Uses thumbState, the same list state the LaunchedEffect above scrolls to keep
                // the current thumbnail in view.
                LazyRow(
                    state = thumbState,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.72f))
                        .padding(vertical = 10.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ChatMediaViewerThumbnails(
                        items = items,
                        peerUserId = peerUserId,
                        roomId = roomId,
                        pagerState = pagerState,
                        scope = scope,
                    )
                }
            }
        }
    }
}

/**
 * Produces the same id, kind, name fallback and matchUrl as the album branches of the collectors,
 * so its ids satisfy the "-a" lookup in indexOfChatMedia.
 */
fun AlbumItem.toViewerItem(messageId: Int): ChatMediaViewerItem =
    ChatMediaViewerItem(
        id = "m$messageId-a$id",
        messageId = messageId,
        kind = if (isVideo) ChatMediaViewerItem.Kind.VIDEO else ChatMediaViewerItem.Kind.IMAGE,
        name = name.ifBlank { if (isVideo) "video.mp4" else "image.jpg" },
        mime = mime,
        meta = asFileMeta(),
        matchUrl = url,
    )

/**
 * The viewer's thumbnail strip: one cell per item, the current page framed; a tap turns the pager
 * to that page. Videos show a play mark instead of a frame.
 */
internal fun LazyListScope.ChatMediaViewerThumbnails(
    items: List<ChatMediaViewerItem>,
    peerUserId: Int,
    roomId: Int?,
    pagerState: PagerState,
    scope: CoroutineScope,
) {
    // selected reads pagerState.currentPage, so the frame moves to the new cell whenever the pager
    // turns. A tap scrolls the pager to that cell's index.
    itemsIndexed(items, key = PageIdSelector) { index, item ->
        val selected = pagerState.currentPage == index
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.DarkGray)
                .border(if (selected) 2.dp else 0.dp, if (selected) Color.White else Color.Transparent, RoundedCornerShape(8.dp))
                .clickable(onClick = ScrollToPageAction(scope, pagerState, index)),
            contentAlignment = Alignment.Center,
        ) {
            // Videos show a play icon and never load a preview, so no URL is resolved for them.
            if (item.isVideo) {
                Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.White)
            } else {
                // When the URL cannot be resolved (null), a fixed placeholder glyph is shown
                // instead of an image.
                val url = rememberResolvedMediaUrl(item.meta, peerUserId, roomId)
                if (url != null) {
                    YoyoAsyncImage(url, null, Modifier.fillMaxSize(), ContentScale.Crop, 160)
                } else {
                    Text("\uD83D\uDD12", fontSize = 14.sp)
                }
            }
        }
    }
}
