/*
 * Draws one chat-room message as a row: for incoming messages an avatar, then a bubble with the
 * sender name, an optional quoted reply, the content chosen by message kind and a timestamp, and
 * below it any reaction chips. RoomMessageBubble builds the outer layout and a tapOrToggle
 * wrapper, which it passes to RoomMessageBody. Through that wrapper, each tappable content part
 * either opens its media or, in selection mode, toggles the message. Long presses on the bubble
 * and on the content parts go to onLongPress, except for album items, which go to
 * onPickAlbumAction. RoomMessageBody picks the content by checking the message flags in a fixed
 * order.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.AlbumItem
import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors

/**
 * One room message: for others' messages the sender's avatar and name (both open the sender's
 * profile through [onContactAdd]), then the quoted reply, the body by kind and the reaction chips.
 * A long press goes to [onLongPress], which opens the menu or, in selection mode, toggles the
 * message; in selection mode a tap toggles it too, through [onTogglePress].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RoomMessageBubble(
    message: RoomMessage,
    isMine: Boolean,
    currentUserId: Int?,
    roomId: Int,
    senderAvatarUrl: String? = null,
    onContactAdd: (() -> Unit)? = null,
    selectionMode: Boolean = false,
    onLongPress: () -> Unit = RoomMessageBubbleNoOpAction,
    onTogglePress: () -> Unit = RoomMessageBubbleNoOpAction,
    onMediaTap: (String) -> Unit = RoomMessageBubbleNoOpStringCallback,
    onStickerTap: (StickerPreviewModel) -> Unit = RoomMessageBubbleNoOpStickerPreview,
    onImageTap: (String) -> Unit = RoomMessageBubbleNoOpStringCallback,
    onOpenAlbumMediaViewer: (List<AlbumItem>, Int) -> Unit = RoomMessageBubbleNoOpAlbumItems,
    onPickAlbumAction: (AlbumItemActionTarget) -> Unit = RoomMessageBubbleNoOpAlbumAction,
    onPdfTap: (RoomMessage) -> Unit = RoomMessageBubbleNoOpMessageCallback,
    onReact: (String) -> Unit = RoomMessageBubbleNoOpStringCallback,
) {
    val yc = LocalYoyoColors.current
    // Room media is decrypted with the room key; the user id only matters for peer wraps.
    val peerUserId = currentUserId ?: 0
    // In selection mode every tap selects, so the media inside never opens.
    val tapOrToggle: (() -> Unit) -> Unit = { open -> if (selectionMode) onTogglePress() else open() }
    // Outgoing rows are pushed to the end edge and incoming ones to the start. Bottom alignment
    // keeps the avatar level with the bubble's lower edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Only other people's messages get the avatar and the spacer, so outgoing bubbles sit
        // flush at the end.
        if (!isMine) {
            // Falls back from display name to Yahoo ID to "Member", the same order the in-bubble
            // name uses.
            val senderName = message.fromName ?: message.fromYahooId ?: "Member"
            // The clip comes before the clickable so the touch ripple stays circular. Without
            // onContactAdd, the avatar gets a plain Modifier and cannot be tapped.
            Box(
                Modifier.clip(CircleShape).then(
                    if (onContactAdd != null) Modifier.clickable(onClick = onContactAdd) else Modifier,
                ),
            ) {
                CallAvatar(senderName, senderAvatarUrl, 32.dp)
            }
            Spacer(Modifier.width(6.dp))
        }
        // Keeps the bubble and its reaction row aligned to the same side as the row.
        Column(horizontalAlignment = if (isMine) Alignment.End else Alignment.Start) {
            // Stickers stand on their own, without the bubble's background.
            val bare = message.isSticker
            // Modifier order matters here: width is capped at 280dp, then clip before background
            // gives rounded corners, and clickable before padding makes the padding part of the
            // touch area. A plain tap does something only in selection mode; otherwise only the
            // long press reacts.
            Column(
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        when {
                            // Transparent wins over the mine/incoming colors because it is checked
                            // first.
                            bare -> Color.Transparent
                            isMine -> yc.bubbleOutgoing
                            else -> yc.bubbleIncoming
                        },
                    )
                    .combinedClickable(
                        onClick = { if (selectionMode) onTogglePress() },
                        onLongClick = onLongPress,
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                // The name inside the bubble repeats the avatar's fallback order and opens the
                // same profile callback.
                if (!isMine) {
                    Text(
                        message.fromName ?: message.fromYahooId ?: "Member",
                        color = yc.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = if (onContactAdd != null) Modifier.clickable(onClick = onContactAdd) else Modifier,
                    )
                }
                // The quote block appears only when replyQuote is non-null. A null preview shows
                // as empty text, and long previews are cut to two lines.
                message.replyQuote?.let { quote ->
                    Column(
                        Modifier
                            .padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black.copy(alpha = 0.12f))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        Text(quote.fromName ?: "Member", color = yc.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        Text(quote.preview.orEmpty(), color = yc.bubbleMeta(isMine), fontSize = 12.sp, maxLines = 2)
                    }
                }
                // Receives tapOrToggle rather than the raw open callbacks, so the selection-mode
                // check lives in one place.
                RoomMessageBody(
                    message = message,
                    isMine = isMine,
                    peerUserId = peerUserId,
                    roomId = roomId,
                    selectionMode = selectionMode,
                    tapOrToggle = tapOrToggle,
                    onLongPress = onLongPress,
                    onTogglePress = onTogglePress,
                    onMediaTap = onMediaTap,
                    onStickerTap = onStickerTap,
                    onImageTap = onImageTap,
                    onOpenAlbumMediaViewer = onOpenAlbumMediaViewer,
                    onPickAlbumAction = onPickAlbumAction,
                    onPdfTap = onPdfTap,
                )
                // Aligned to the end edge inside the bubble for both incoming and outgoing
                // messages; a null createdAt is passed as an empty string.
                MessageTimestamp(
                    createdAt = message.createdAt.orEmpty(),
                    modifier = Modifier.align(Alignment.End),
                )
            }
            // The chips sit below the bubble, outside its clip and background, and only when there
            // is at least one reaction.
            if (message.reactions.isNotEmpty()) {
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each chip reads as emoji, a space and the count, for example "👍 3".
                    message.reactions.forEach { reaction ->
                        // A chip the user already reacted with is drawn stronger; tapping any chip
                        // sends that emoji, which the server toggles.
                        val mineReaction = currentUserId != null && currentUserId in reaction.userIds
                        // The chip tap also goes through tapOrToggle, so in selection mode it
                        // toggles the message instead of reacting.
                        Text(
                            "${reaction.emoji} ${reaction.count}",
                            fontSize = 12.sp,
                            color = yc.textPrimary,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (mineReaction) yc.accent.copy(alpha = 0.35f) else yc.card)
                                .clickable { tapOrToggle { onReact(reaction.emoji) } }
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The message's own content: deleted notice, sticker, photo, album, video, file or text. Its
 * tappable parts take the long press too, so the menu opens wherever the message is held.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RoomMessageBody(
    message: RoomMessage,
    isMine: Boolean,
    peerUserId: Int,
    roomId: Int,
    selectionMode: Boolean,
    tapOrToggle: (() -> Unit) -> Unit,
    onLongPress: () -> Unit,
    onTogglePress: () -> Unit,
    onMediaTap: (String) -> Unit,
    onStickerTap: (StickerPreviewModel) -> Unit,
    onImageTap: (String) -> Unit,
    onOpenAlbumMediaViewer: (List<AlbumItem>, Int) -> Unit,
    onPickAlbumAction: (AlbumItemActionTarget) -> Unit,
    onPdfTap: (RoomMessage) -> Unit,
) {
    val yc = LocalYoyoColors.current
    val textColor = yc.bubbleText(isMine)
    // Branches are tried top to bottom, so a deleted message shows the notice whatever its kind.
    // Any message that is none of these kinds falls through to plain body text.
    when {
        // The notice uses the meta color in italics, set apart from normal text.
        message.isDeleted -> Text("Message deleted", color = yc.bubbleMeta(isMine), fontStyle = FontStyle.Italic)
        // An emoji sticker is drawn as large text; any other sticker is loaded as an image from
        // its display URL.
        message.isSticker -> {
            val emoji = message.stickerEmoji()
            // A missing raw URL is stored as an empty string; the same model is handed to
            // onStickerTap on tap.
            val preview = StickerPreviewModel(
                rawUrl = message.stickerRawUrl().orEmpty(),
                displayUrl = message.stickerImageUrl(),
                emoji = emoji,
            )
            // One modifier serves both sticker forms, so either takes the same tap and long-press
            // handling.
            val tap = Modifier.combinedClickable(onLongClick = onLongPress) { tapOrToggle { onStickerTap(preview) } }
            if (emoji != null) {
                Text(emoji, fontSize = 64.sp, modifier = tap)
            } else {
                YoyoAsyncImage(preview.displayUrl, "Sticker", tap.size(140.dp), ContentScale.Fit, 360)
            }
        }
        message.isImage -> {
            // Resolved with the room id and peerUserId; while this is null the lock placeholder
            // below is shown instead.
            val url = rememberResolvedMediaUrl(message.imageMeta(), peerUserId, roomId)
            if (url != null) {
                // The tap passes the resolved URL, not the raw metadata, to onImageTap.
                YoyoAsyncImage(
                    url,
                    null,
                    Modifier
                        .size(220.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .combinedClickable(onLongClick = onLongPress) { tapOrToggle { onImageTap(url) } },
                )
            } else {
                // Encrypted media shows a lock until it is decrypted.
                Box(Modifier.size(220.dp).background(yc.card), contentAlignment = Alignment.Center) {
                    // The placeholder has no click handler, so a long press on it reaches only the
                    // bubble itself.
                    Text("🔒", fontSize = 24.sp)
                }
            }
        }
        message.isAlbum -> {
            // The album list is parsed again only when the body text changes. The same list object
            // is handed to the viewer together with the tapped index.
            val items = remember(message.body) { message.albumItems() }
            // The grid gets onTogglePress directly instead of tapOrToggle, and item long presses
            // go to onPickAlbumAction rather than onLongPress.
            AlbumMediaGrid(
                items = items,
                maxWidth = 260.dp,
                selectionMode = selectionMode,
                peerUserId = peerUserId,
                roomId = roomId,
                onOpen = { index -> onOpenAlbumMediaViewer(items, index) },
                onLongPressItem = onPickAlbumAction,
                onSelectClick = onTogglePress,
            )
        }
        // A file counts as video only when its metadata parses and says so; files without metadata
        // take the generic row.
        message.isFile -> {
            val meta = message.fileMeta()
            if (meta != null && meta.isVideo) {
                // The black box with a play icon stands in for the video; a tap sends
                // meta.absoluteUrl() to onMediaTap.
                Box(
                    Modifier
                        .size(220.dp, 140.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black)
                        .combinedClickable(onLongClick = onLongPress) { tapOrToggle { onMediaTap(meta.absoluteUrl()) } },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = "Play", tint = Color.White, modifier = Modifier.size(40.dp))
                }
            } else {
                // All non-video files, voice notes included, go to onPdfTap with the whole
                // message.
                Row(
                    modifier = Modifier.combinedClickable(onLongClick = onLongPress) { tapOrToggle { onPdfTap(message) } }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null, tint = textColor)
                    Spacer(Modifier.width(6.dp))
                    // Voice notes show their preview text. Other files show the metadata name, or
                    // "File" when the metadata or its name is missing.
                    Text(if (message.isVoice) message.previewText() else meta?.name ?: "File", color = textColor, fontSize = 14.sp)
                }
            }
        }
        else -> Text(message.body, color = textColor, fontSize = 15.sp)
    }
}
