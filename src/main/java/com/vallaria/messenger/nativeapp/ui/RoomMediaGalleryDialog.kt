/*
 * Shows a full-screen dialog that sorts a room's messages into three tabs: a photo grid, a file
 * list and a link list. The three lists are built from `messages` inside `remember` blocks keyed
 * on that list, so they are rebuilt only when a different list is passed in. `tabIndex` picks
 * which list is drawn. Tapping a photo stores a `ChatMediaViewerState`, which opens
 * `ChatMediaViewerDialog` inside the same dialog, and closing that viewer clears the state again.
 * File rows and link rows open their address through the platform URI handler.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.vallaria.messenger.nativeapp.data.MediaUrl
import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors

/**
 * Matches `http` or `https` in any letter case, then runs on until whitespace, an angle bracket or
 * a quote. Trailing punctuation such as a full stop or a closing parenthesis stays inside the
 * match.
 */
internal val URL_IN_TEXT = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)

/**
 * Holds only two pieces of state: the selected tab and the open viewer. Both are lost when the
 * dialog leaves composition, so reopening it starts on the Media tab with no viewer open. The
 * caller hides the dialog through `onDismiss`.
 */
@Composable
fun RoomMediaGalleryDialog(
    messages: List<RoomMessage>,
    roomId: Int,
    myUserId: Int?,
    onDismiss: () -> Unit,
) {
    val colors = LocalYoyoColors.current
    // 0 draws the media grid, 1 draws the file list, and any other value draws the link list.
    var tabIndex by remember { mutableIntStateOf(0) }
    val uriHandler = LocalUriHandler.current
    // When `myUserId` is null, 0 is passed to the viewer as its `peerUserId`.
    val peerUserId = myUserId ?: 0
    val tabs = listOf(
        "Media",
        "Files",
        "Links",
    )
    // The same list is given to the viewer, so a grid index points at the same item in the viewer.
    val media = remember(messages) { collectRoomMediaItems(messages) }
    // Null means no viewer is shown. A grid tap sets it, and the viewer's dismiss sets it back to
    // null.
    var mediaViewer by remember { mutableStateOf<ChatMediaViewerState?>(null) }

    // Voice notes, audio and video files are left out of the files tab
    val fileMessages = remember(messages) {
        messages.filter {
            // When `fileMeta()` is null, the `let` gives null and `!= true` holds. File messages
            // with no metadata therefore stay in the list.
            !it.isDeleted && it.isFile && !it.isVoice &&
                    it.fileMeta()?.let { m -> m.isAudio || m.isVideo } != true
        }
    }
    val linkMessages = remember(messages) {
        // Keeps every message that is not deleted and has at least one address in its body. Only
        // the first address is shown later.
        messages.filter { !it.isDeleted && URL_IN_TEXT.containsMatchIn(it.body) }
    }

    // Turning off the platform default width lets the column cover the whole screen instead of a
    // narrow dialog box.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.backgroundBottom)
                .padding(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight makes the title take all the leftover width, which pushes the close
                // button to the right edge.
                Text(
                    text = "Room media",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                }
            }
            // The transparent container and zero edge padding line the tabs up with the title
            // above them.
            ScrollableTabRow(selectedTabIndex = tabIndex, containerColor = Color.Transparent, edgePadding = 0.dp) {
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = tabIndex == index,
                        onClick = { tabIndex = index },
                        text = { Text(title, color = if (tabIndex == index) Color.White else colors.textSecondary) },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            when (tabIndex) {
                0 -> {
                    if (media.isEmpty()) {
                        Text(
                            "No photos yet",
                            color = colors.textSecondary,
                            modifier = Modifier.padding(16.dp),
                        )
                    } else {
                        // Adaptive cells fit as many columns of at least 100dp as the width
                        // allows. A grid with 328dp of width gets three columns, because four
                        // columns plus three 4dp gaps would need 412dp.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(100.dp),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(4.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            items(media.size) { index ->
                                val item = media[index]
                                // Each cell is square because of the 1:1 aspect ratio, and Crop
                                // fills it without letterboxing. The address is built from the
                                // file's stored path.
                                AsyncImage(
                                    model = messageFileAbsoluteUrl(item.meta.url),
                                    contentDescription = item.name,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .aspectRatio(1f)
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable { mediaViewer = ChatMediaViewerState(media, index) },
                                )
                            }
                        }
                    }
                }
                1 -> {
                    if (fileMessages.isEmpty()) {
                        Text(
                            "No files yet",
                            color = colors.textSecondary,
                            modifier = Modifier.padding(16.dp),
                        )
                    } else {
                        LazyColumn {
                            items(fileMessages.size) { index ->
                                val message = fileMessages[index]
                                // When there is no metadata, the row shows only text and cannot be
                                // tapped.
                                val meta = message.fileMeta()
                                Text(
                                    message.previewText(),
                                    color = Color.White,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 8.dp)
                                        .then(
                                            meta?.let { m ->
                                                Modifier.clickable { uriHandler.openUri(messageFileAbsoluteUrl(m.url)) }
                                            } ?: Modifier
                                        ),
                                )
                            }
                        }
                    }
                }
                else -> {
                    if (linkMessages.isEmpty()) {
                        Text(
                            "No links yet",
                            color = colors.textSecondary,
                            modifier = Modifier.padding(16.dp),
                        )
                    } else {
                        LazyColumn {
                            items(linkMessages.size) { index ->
                                val message = linkMessages[index]
                                // Only the first match in the body is shown and made clickable.
                                // The body itself is shown only if no match is found.
                                val url = URL_IN_TEXT.find(message.body)?.value
                                Text(
                                    url ?: message.body,
                                    color = colors.accentDiscovery,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 8.dp)
                                        .then(
                                            if (url != null) Modifier.clickable { uriHandler.openUri(url) } else Modifier
                                        ),
                                )
                            }
                        }
                    }
                }
            }
        }
        // The viewer is drawn after the column inside the same dialog content, so it sits on top
        // of the tabs. It is shown only while `isOpen` is true.
        mediaViewer?.let { viewer ->
            if (viewer.isOpen) {
                ChatMediaViewerDialog(
                    items = viewer.items,
                    startIndex = viewer.startIndex,
                    peerUserId = peerUserId,
                    roomId = roomId,
                    onDismiss = { mediaViewer = null },
                )
            }
        }
    }
}

/** The absolute address of a message's uploaded file, from its stored (usually /uploads/…) path. */
private fun messageFileAbsoluteUrl(fileUrl: String): String = MediaUrl.resolve(fileUrl) ?: fileUrl
