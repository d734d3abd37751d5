/*
 * Renders album messages with Compose: a collage grid of photos and videos, a full-screen
 * swipeable gallery, an action dialog for a single item, and a holder for whether the gallery is
 * open. Both the grid and the gallery get each item's image through rememberResolvedMediaUrl,
 * which tries the local cache first, then the plain URL, then E2EE decryption. A long press in
 * either view reports an AlbumItemActionTarget that carries the item and its index in the list.
 * The viewer state stores the list and start index that a caller passes to AlbumGalleryDialog
 * while isOpen is true.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.vallaria.messenger.nativeapp.YoyoApp
import com.vallaria.messenger.nativeapp.data.AlbumItem
import com.vallaria.messenger.nativeapp.data.E2eeMedia
import com.vallaria.messenger.nativeapp.data.FileMeta
import com.vallaria.messenger.nativeapp.data.MediaCache
import com.vallaria.messenger.nativeapp.ui.theme.YoyoCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves the display URL for [meta]: a locally cached copy, the plain URL, or the decrypted E2EE media. */
@Composable
fun rememberResolvedMediaUrl(meta: FileMeta?, peerUserId: Int, roomId: Int? = null): String? {
    val context = LocalContext.current
    // The starting value is computed synchronously, so the first frame already shows a cached or
    // unencrypted URL. The keys reset the state when the file, its iv, the enc field, the peer or
    // the room changes.
    val url = remember(meta?.url, meta?.iv, meta?.enc, peerUserId, roomId) {
        mutableStateOf(
            when {
                meta == null -> null
                else -> MediaCache.localDisplayUrl(context, meta)
                    ?: if (!meta.isEncrypted) meta.absoluteUrl() else null
            },
        )
    }
    // Runs again on the same keys as the remembered state and overwrites the value with the final
    // result.
    LaunchedEffect(meta?.url, meta?.iv, meta?.enc, peerUserId, roomId) {
        if (meta == null) {
            url.value = null
            return@LaunchedEffect
        }
        // Checks the cache again, because a copy may have been stored since the synchronous first
        // pass.
        val local = MediaCache.localDisplayUrl(context, meta)
        if (local != null) {
            url.value = local
            return@LaunchedEffect
        }
        // For unencrypted media the absolute URL is shown at once. resolveMediaFile then runs on
        // the IO dispatcher, and its result does not change the URL shown.
        if (!meta.isEncrypted) {
            val abs = meta.absoluteUrl()
            url.value = abs
            withContext(Dispatchers.IO) { resolveMediaFile(context, abs) }
            return@LaunchedEffect
        }
        // This cast throws if the application context is not a YoyoApp.
        val app = context.applicationContext as YoyoApp
        // Encrypted media with no cached copy stays null, which shows the lock placeholder, until
        // resolveForDisplay returns; whatever it returns, null included, becomes the URL.
        url.value = E2eeMedia.resolveForDisplay(context, meta, peerUserId, app.e2ee, roomId)
    }
    return url.value
}

/** Photo/video collage grid; a long press reports the item through [onLongPressItem]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AlbumMediaGrid(
    items: List<AlbumItem>,
    maxWidth: Dp,
    selectionMode: Boolean = false,
    peerUserId: Int = 0,
    roomId: Int? = null,
    onOpen: (Int) -> Unit,
    onLongPressItem: (AlbumItemActionTarget) -> Unit,
    onSelectClick: () -> Unit = {},
) {
    // An empty list draws nothing.
    if (items.isEmpty()) return
    // One item gets 1 column, 2 or 4 items get 2 (so 4 items form a 2×2 square), and 3 or 5 or
    // more items get 3. For example, 5 items give rows of 3 and 2, and the short row is padded
    // with one weighted spacer.
    val cols = when {
        items.size == 1 -> 1
        items.size == 2 || items.size == 4 -> 2
        else -> 3
    }
    val itemAspect = when {
        // A lone item uses a width-to-height ratio of 0.8, so it is slightly taller than wide;
        // grid tiles are square.
        cols == 1 -> 0.8f
        else -> 1.0f
    }
    
    Column(
        modifier = Modifier
            .widthIn(max = maxWidth)
            .clip(RoundedCornerShape(12.dp)),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        items.chunked(cols).forEachIndexed { rowIndex, rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The trailing repeat adds cols minus rowItems.size spacers, so tiles in a short
                // last row keep the same width as tiles above.
                rowItems.forEachIndexed { colIndex, item ->
                    val gi = rowIndex * cols + colIndex
                    val meta = item.asFileMeta()
                    // Each tile resolves its own URL, so the tiles decrypt or load independently.
                    val url = rememberResolvedMediaUrl(meta, peerUserId, roomId)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(itemAspect)
                            .clip(RoundedCornerShape(4.dp))
                            .combinedClickable(
                                onClick = { if (selectionMode) onSelectClick() else onOpen(gi) },
                                onLongClick = { onLongPressItem(AlbumItemActionTarget(item, gi)) },
                            ),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // A null URL means nothing is displayable yet, so a lock placeholder is
                        // drawn instead.
                        if (url != null) {
                            YoyoAsyncImage(url, null, Modifier.fillMaxSize(), ContentScale.Crop, 480)
                        } else {
                            Box(modifier = Modifier.fillMaxSize().background(YoyoCard), contentAlignment = Alignment.Center) {
                                Text("🔒", fontSize = 18.sp)
                            }
                        }
                        // Videos show their resolved image with a translucent play badge on top;
                        // playback happens only in the gallery.
                        if (item.isVideo) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.45f)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Default.PlayArrow, null, Modifier.size(22.dp), tint = Color.White)
                            }
                        }
                    }
                }
                // Fill remaining columns
                repeat(cols - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AlbumGalleryDialog(
    items: List<AlbumItem>,
    startIndex: Int,
    onDismiss: () -> Unit,
    peerUserId: Int = 0,
    roomId: Int? = null,
    onLongPressItem: (AlbumItemActionTarget) -> Unit = {},
) {
    // The early return also protects coerceIn below, which throws when items.lastIndex is -1.
    if (items.isEmpty()) return
    val pagerState = rememberPagerState(
        initialPage = startIndex.coerceIn(0, items.lastIndex),
        pageCount = { items.size },
    )
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                val item = items[page]
                val pagerMeta = item.asFileMeta()
                val imageUrl = rememberResolvedMediaUrl(pagerMeta, peerUserId, roomId)
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                        .combinedClickable(onClick = {}, onLongClick = { onLongPressItem(AlbumItemActionTarget(item, page)) }),
                    contentAlignment = Alignment.Center,
                ) {
                    // The URL is still resolved for videos, but YoyoVideo is handed the FileMeta
                    // itself.
                    if (item.isVideo) {
                        YoyoVideo(
                            file = pagerMeta,
                            mime = item.mime,
                            peerUserId = peerUserId,
                            roomId = roomId,
                            autoPlay = page == pagerState.currentPage,
                            onFullscreen = null,
                            showFullscreenButton = false,
                            muted = false,
                        )
                    } else if (imageUrl != null) {
                        YoyoAsyncImage(imageUrl, null, Modifier.fillMaxSize(), androidx.compose.ui.layout.ContentScale.Fit)
                    } else {
                        // A photo whose URL is still null shows a large lock on the black
                        // background.
                        Text("🔒", color = Color.White, fontSize = 32.sp)
                    }
                }
            }
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(12.dp)) {
                closeIcon()
            }
            // The counter is 1-based. For example, currentPage 0 of 3 items reads "1 / 3".
            Text(
                text = "${pagerState.currentPage + 1} / ${items.size}",
                color = Color.White,
                fontSize = 14.sp,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 18.dp)
                    .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
    }
}

@Composable
fun AlbumItemActionDialog(
    mine: Boolean,
    onDismiss: () -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onSave: () -> Unit,
    onDeleteMe: () -> Unit,
    onDeleteEveryone: () -> Unit,
) {
    // Every action runs its handler first and then onDismiss, so the dialog always closes after a
    // choice. Cancel and an outside tap only dismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { actionTitle() },
        text = {
            Column {
                TextButton(onClick = { onReply(); onDismiss() }) { replyLabel() }
                TextButton(onClick = { onForward(); onDismiss() }) { forwardLabel() }
                TextButton(onClick = { onSave(); onDismiss() }) { saveLabel() }
                TextButton(onClick = { onDeleteMe(); onDismiss() }) { deleteMeLabel() }
                // Deleting for everyone is offered only when mine is true. Deleting for me is
                // always listed.
                if (mine) {
                    TextButton(onClick = { onDeleteEveryone(); onDismiss() }) { deleteEveryoneLabel() }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { dismissLabel() } },
    )
}

@Composable
fun rememberAlbumViewerState(): AlbumViewerState {
    // The three states are remembered separately, and the object below only reads them, so any
    // composable that reads isOpen, albumItems or startIndex recomposes when they change.
    val openState = remember { mutableStateOf(false) }
    val itemsState = remember { mutableStateOf<List<AlbumItem>>(emptyList()) }
    val startState = remember { mutableIntStateOf(0) }
    
    return remember {
        // The object is remembered once, so callers get the same instance for as long as this call
        // stays in composition.
        object : AlbumViewerState {
            override val isOpen: Boolean get() = openState.value
            override val albumItems: List<AlbumItem> get() = itemsState.value
            override val startIndex: Int get() = startState.intValue
            /**
             * The list and index are written before the open flag, so a gallery that appears
             * because isOpen turned true already sees the new items.
             */
            override fun open(list: List<AlbumItem>, index: Int) {
                itemsState.value = list
                startState.intValue = index
                openState.value = true
            }
            /**
             * Dismissing clears only the flag. The last list and index remain until the next open
             * replaces them.
             */
            override fun dismiss() { openState.value = false }
        }
    }
}

// Labels of the album dialogs.

@Composable
private fun closeIcon() = Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)

/**
 * The dialog labels are fixed bilingual strings with the English text before the Arabic, and they
 * are not taken from resources.
 */
@Composable
private fun actionTitle() = Text("Photo / صورة")

@Composable
private fun replyLabel() = Text("Reply / رد")

@Composable
private fun forwardLabel() = Text("Forward / إعادة توجيه")

@Composable
private fun saveLabel() = Text("Save to gallery / حفظ في المعرض")

@Composable
private fun deleteMeLabel() = Text("Delete for me / حذف لدي")

@Composable
private fun deleteEveryoneLabel() = Text("Delete for everyone / حذف لدى الجميع")

@Composable
private fun dismissLabel() = Text("Cancel / إلغاء")
