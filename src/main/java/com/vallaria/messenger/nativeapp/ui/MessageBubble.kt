/*
 * Draws a single chat message and its reactions. MessageBubble picks exactly one content branch
 * from a fixed order of checks on the message's kind, and private helpers render stickers, voice
 * clips, linked text, voice times and file sizes. Playback state (which message is playing,
 * progress, position, duration and speed) comes in from the caller and shared between all bubbles.
 * Only the bubble whose id equals playingVoiceId shows it live. While selectionMode is on, most
 * taps are disabled or rerouted to onBatchActions, but long presses still reach onBatchSelect.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.AlbumItem
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.SharedContactMeta
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft

/**
 * One message of a one-to-one chat: the reply quote, the content of its kind (text with links,
 * picture, album, video, voice, file, sticker, place, contact), time and ticks, and the reactions
 * under it. A long press goes to [onBatchSelect]; in selection mode a tap goes to [onBatchActions].
 * Media is resolved for the chat with the other party, so encrypted media shows once decrypted.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    msg: ChatMessage,
    isMine: Boolean,
    myUserId: Int?,
    playingVoiceId: Int?,
    voicePlaying: Boolean,
    voiceProgress: Float,
    voicePos: Long,
    voiceDur: Long,
    voiceSpeed: Float,
    isSearchHit: Boolean,
    selectionMode: Boolean,
    onOpenUrl: (String) -> Unit,
    onOpenMediaViewer: (String) -> Unit,
    onVoiceToggle: (Int, String) -> Unit,
    onOpenAttachment: (Double, Double) -> Unit,
    onReactToMessage: (String) -> Unit,
    onBatchSelect: () -> Unit = MessageBubbleNoOpAction,
    onBatchActions: () -> Unit = MessageBubbleNoOpAction,
    onStickerPreview: (StickerPreviewModel) -> Unit = MessageBubbleNoOpStickerPreview,
    onOpenMediaViewerPair: (String, String?) -> Unit = MessageBubbleNoOpStringPair,
    onOpenAlbumMediaViewer: (List<AlbumItem>, Int) -> Unit = MessageBubbleNoOpAlbumItems,
    onPickAlbumAction: (AlbumItemActionTarget) -> Unit = MessageBubbleNoOpAlbumAction,
    onOpenPdf: (ChatMessage) -> Unit = MessageBubbleNoOpChatMessageAction,
    onOpenSharedContact: (SharedContactMeta) -> Unit = MessageBubbleNoOpSharedContactAction,
    onScrollToMessage: (Int) -> Unit = MessageBubbleNoOpIntAction,
) {
    // Theme palette used for bubble fills, text colours and reaction chips.
    val yc = LocalYoyoColors.current
    // Media of this chat is keyed to the other party, whoever sent it.
    val peerUserId = if (isMine) msg.toId else msg.fromId
    // Text and meta colours differ for outgoing and incoming bubbles, so they are chosen by
    // isMine.
    val textColor = yc.bubbleText(isMine)
    val metaColor = yc.bubbleMeta(isMine)
    // Stickers and emoji-only messages stand without a bubble.
    val bare = msg.isSticker || (msg.isEmoticon && msg.type == "text")
    // The small 4dp corner sits on the sender's side at the bottom: bottom-end for my messages,
    // bottom-start for the other party's.
    val shape = RoundedCornerShape(
        topStart = 16.dp,
        topEnd = 16.dp,
        bottomStart = if (isMine) 16.dp else 4.dp,
        bottomEnd = if (isMine) 4.dp else 16.dp,
    )
    // Full-width row holder whose alignment pushes my bubble and its reactions to the end, and the
    // other party's to the start.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
    ) {
        // Clip comes before background and border, so both follow the rounded shape. A plain tap
        // does nothing outside selection mode. Padding is applied last, so it lies inside the
        // clickable area. Bare content gets neither fill nor padding.
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(shape)
                .then(if (bare) Modifier else Modifier.background(if (isMine) yc.bubbleOutgoing else yc.bubbleIncoming))
                .then(if (isSearchHit) Modifier.border(2.dp, YoyoPurpleSoft, shape) else Modifier)
                .combinedClickable(
                    onClick = { if (selectionMode) onBatchActions() },
                    onLongClick = onBatchSelect,
                )
                .padding(horizontal = if (bare) 0.dp else 10.dp, vertical = if (bare) 0.dp else 7.dp),
        ) {
            // The quote strip appears only when the message carries a reply quote. Tapping it asks
            // the list to scroll to the quoted message's id, except while selecting.
            msg.replyQuote?.let { quote ->
                Row(
                    modifier = Modifier
                        .padding(bottom = 4.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Black.copy(alpha = 0.12f))
                        .clickable(enabled = !selectionMode) { onScrollToMessage(quote.id) }
                        .height(IntrinsicSize.Min),
                ) {
                    // IntrinsicSize.Min on the row gives it a definite height, which lets this 3dp
                    // bar's fillMaxHeight span the quote's text.
                    Box(Modifier.width(3.dp).fillMaxHeight().background(YoyoPurpleSoft))
                    Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                        // If the quote has no sender name, "Reply" is shown; a missing preview
                        // shows as empty text cut to two lines.
                        Text(quote.fromName ?: "Reply", color = YoyoPurpleSoft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(quote.preview.orEmpty(), color = textColor.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            when {
                // The order of these checks matters. Deleted comes first, so a deleted message of
                // any kind shows only the placeholder. Audio files are caught by the voice branch,
                // and video files by their own branch, before the generic file branch. Anything
                // unmatched falls to plain text.
                msg.isDeleted -> Text("🚫 Message deleted", color = metaColor, fontStyle = FontStyle.Italic, fontSize = 14.sp)
                msg.isSticker -> StickerContent(msg, selectionMode, onStickerPreview, onBatchSelect)
                msg.isImage -> {
                    val meta = msg.imageMeta()
                    // Resolved for the peer's chat, so it stays null until the media can be shown;
                    // until then the lock glyph stands in.
                    val url = rememberResolvedMediaUrl(meta, peerUserId)
                    // Tapping is disabled while selecting or when there is no image metadata.
                    // Otherwise it opens the resolved URL, or falls back to the metadata's own URL
                    // while unresolved.
                    Box(
                        modifier = Modifier
                            .size(220.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.Black.copy(alpha = 0.2f))
                            .combinedClickable(enabled = !selectionMode && meta != null, onLongClick = onBatchSelect) { onOpenMediaViewer(url ?: meta?.url.orEmpty()) },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (url != null) {
                            YoyoAsyncImage(url, null, Modifier.fillMaxSize(), ContentScale.Crop, 480)
                        } else {
                            Text("🔒", fontSize = 24.sp)
                        }
                    }
                }
                msg.isAlbum -> {
                    // Album items are parsed again only when the body text changes, not on every
                    // recomposition.
                    val items = remember(msg.body) { msg.albumItems() }
                    // Tapping a tile opens the viewer on the whole item list at that tile's index.
                    AlbumMediaGrid(
                        items = items,
                        maxWidth = 280.dp,
                        selectionMode = selectionMode,
                        peerUserId = peerUserId,
                        onOpen = { index -> onOpenAlbumMediaViewer(items, index) },
                        onLongPressItem = onPickAlbumAction,
                        onSelectClick = onBatchActions,
                    )
                }
                // Voice notes and files whose metadata marks them as audio share the same player
                // row.
                msg.isVoice || msg.fileMeta()?.isAudio == true -> VoiceContent(
                    msg = msg,
                    peerUserId = peerUserId,
                    isPlayingThis = playingVoiceId == msg.id,
                    voicePlaying = voicePlaying,
                    voiceProgress = voiceProgress,
                    voicePos = voicePos,
                    voiceDur = voiceDur,
                    voiceSpeed = voiceSpeed,
                    textColor = textColor,
                    onVoiceToggle = onVoiceToggle,
                )
                msg.isFile && msg.fileMeta()?.isVideo == true -> {
                    // The video opens by its absolute URL together with its MIME type; this branch
                    // does not go through rememberResolvedMediaUrl.
                    val meta = msg.fileMeta()
                    Box(
                        modifier = Modifier
                            .size(width = 220.dp, height = 140.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.Black.copy(alpha = 0.6f))
                            .combinedClickable(enabled = !selectionMode, onLongClick = onBatchSelect) { onOpenMediaViewerPair(meta?.absoluteUrl().orEmpty(), meta?.mime) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Default.PlayArrow, contentDescription = "Play video", tint = Color.White, modifier = Modifier.size(48.dp))
                        Text(
                            meta?.name.orEmpty(),
                            color = Color.White,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.align(Alignment.BottomStart).padding(6.dp),
                        )
                    }
                }
                msg.isFile -> {
                    val meta = msg.fileMeta()
                    // Every non-audio, non-video file goes to onOpenPdf with the whole message.
                    // Only the icon tells PDFs from other files.
                    Row(
                        modifier = Modifier.clickable(enabled = !selectionMode) { onOpenPdf(msg) }.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            if (meta?.isPdf == true) Icons.Default.PictureAsPdf else Icons.AutoMirrored.Filled.InsertDriveFile,
                            contentDescription = null,
                            tint = textColor,
                            modifier = Modifier.size(32.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(meta?.let { displayAttachmentName(it) } ?: "File", color = textColor, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // Size is shown only when it is known and positive, so a size of 0
                            // leaves just the name.
                            if (meta != null && meta.size > 0) {
                                Text(formatFileSize(meta.size), color = metaColor, fontSize = 11.sp)
                            }
                        }
                    }
                }
                msg.isLocation -> {
                    val loc = msg.locationMeta()
                    // The row is clickable only when location metadata parsed, and it hands over
                    // latitude and longitude.
                    Row(
                        modifier = Modifier.clickable(enabled = !selectionMode && loc != null) { loc?.let { onOpenAttachment(it.lat, it.lng) } },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.LocationOn, contentDescription = null, tint = textColor, modifier = Modifier.size(32.dp))
                        Spacer(Modifier.width(6.dp))
                        Column {
                            Text(loc?.label ?: "Location / الموقع", color = textColor, fontSize = 14.sp)
                            if (loc != null) {
                                // Coordinates use five decimals, e.g. lat 25.2048 and lng 55.2708
                                // show as "25.20480, 55.27080".
                                Text("%.5f, %.5f".format(loc.lat, loc.lng), color = metaColor, fontSize = 11.sp)
                            }
                        }
                    }
                }
                msg.isContact -> {
                    val contact = msg.contactMeta()
                    // The row opens the shared contact only when its metadata parsed and selection
                    // mode is off.
                    Row(
                        modifier = Modifier.clickable(enabled = !selectionMode && contact != null) { contact?.let(onOpenSharedContact) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(36.dp).clip(CircleShape).background(YoyoPurpleSoft), contentAlignment = Alignment.Center) {
                            val avatar = contact?.resolvedAvatarUrl()
                            if (avatar != null) {
                                YoyoAsyncImage(avatar, null, Modifier.fillMaxSize(), ContentScale.Crop, 120)
                            } else {
                                // With no avatar, the first letter of the name is shown in upper
                                // case; a missing name gives "?".
                                Text(contact?.displayName?.take(1)?.uppercase() ?: "?", color = Color.White, fontWeight = FontWeight.Bold)
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(contact?.displayName ?: "Contact", color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            contact?.yahooId?.let { Text(it, color = metaColor, fontSize = 11.sp) }
                        }
                    }
                }
                else -> {
                    // The linked text is rebuilt only when the body or the URL handler changes. An
                    // emoji-only text message is drawn at 40sp without a bubble.
                    val linked = remember(msg.body, onOpenUrl) { linkifiedBody(msg.body, onOpenUrl) }
                    Text(
                        linked,
                        color = textColor,
                        fontSize = if (msg.isEmoticon) 40.sp else 15.sp,
                    )
                }
            }
            // A null creation time is passed as an empty string, and the ticks come from the
            // delivery status.
            MessageTimestamp(
                createdAt = msg.createdAt.orEmpty(),
                modifier = Modifier.align(Alignment.End).padding(top = 2.dp),
                mine = isMine,
                deliveryStatus = msg.deliveryStatus,
            )
        }
        // Reactions sit under the bubble, outside its clickable area, so they never trigger
        // selection.
        if (msg.reactions.isNotEmpty()) {
            Row(
                modifier = Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A chip is highlighted when my id is among its users; with myUserId null, no chip
                // is ever highlighted.
                msg.reactions.forEach { reaction ->
                    val byMe = myUserId != null && myUserId in reaction.userIds
                    // The count is shown only above one, e.g. "👍 3" for three users, or just "👍"
                    // for one.
                    Text(
                        text = if (reaction.count > 1) "${reaction.emoji} ${reaction.count}" else reaction.emoji,
                        fontSize = 13.sp,
                        color = yc.textPrimary,
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (byMe) YoyoPurpleSoft.copy(alpha = 0.35f) else yc.surfaceElevated)
                            .clickable(enabled = !selectionMode) { onReactToMessage(reaction.emoji) }
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
}

/** An emoji sticker as a large glyph, an image sticker as its picture; a tap previews it, a long press goes to [onLongPress]. */
@Composable
private fun StickerContent(msg: ChatMessage, selectionMode: Boolean, onStickerPreview: (StickerPreviewModel) -> Unit, onLongPress: () -> Unit) {
    // A sticker message with no raw URL renders nothing in its branch.
    val raw = msg.stickerRawUrl() ?: return
    val emoji = msg.stickerEmoji()
    val imageUrl = msg.stickerImageUrl()
    val preview = Modifier.combinedClickable(enabled = !selectionMode, onLongClick = onLongPress) {
        onStickerPreview(StickerPreviewModel(rawUrl = raw, displayUrl = imageUrl, emoji = emoji))
    }
    // An emoji sticker wins over an image; both receive the same tap and long-press modifier.
    if (emoji != null) {
        Text(emoji, fontSize = 64.sp, modifier = preview)
    } else {
        YoyoAsyncImage(imageUrl, null, Modifier.size(140.dp).then(preview), ContentScale.Fit, 320)
    }
}

/** Play/pause, the position slider while this message plays, the time and the speed. */
@Composable
private fun VoiceContent(
    msg: ChatMessage,
    peerUserId: Int,
    isPlayingThis: Boolean,
    voicePlaying: Boolean,
    voiceProgress: Float,
    voicePos: Long,
    voiceDur: Long,
    voiceSpeed: Float,
    textColor: Color,
    onVoiceToggle: (Int, String) -> Unit,
) {
    val meta = msg.fileMeta()
    // Until the clip resolves for the peer, the URL is null and the play button stays disabled.
    val url = rememberResolvedMediaUrl(meta, peerUserId)
    Row(modifier = Modifier.width(240.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { url?.let { onVoiceToggle(msg.id, it) } }, enabled = url != null) {
            Icon(
                if (isPlayingThis && voicePlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlayingThis && voicePlaying) "Pause" else "Play",
                tint = textColor,
            )
        }
        Column(Modifier.weight(1f)) {
            // Progress shows, and seeking works, only on the message that is playing; every other
            // bubble sits at 0.
            Slider(
                value = if (isPlayingThis) voiceProgress else 0f,
                onValueChange = SeekVoiceAction,
                enabled = isPlayingThis,
                colors = SliderDefaults.colors(thumbColor = textColor, activeTrackColor = textColor),
                modifier = Modifier.height(24.dp),
            )
            val shownMs = if (isPlayingThis) voicePos else 0L
            // Total time prefers the player's duration when this clip is playing and it is
            // positive, then the metadata's duration, then 0. For example, a clip that is not
            // playing with a metadata duration of 65000 shows "0:00 / 1:05".
            val totalMs = if (isPlayingThis && voiceDur > 0) voiceDur else meta?.durationMs ?: 0L
            Text("${formatVoiceTime(shownMs)} / ${formatVoiceTime(totalMs)}", color = textColor.copy(alpha = 0.8f), fontSize = 11.sp)
        }
        // The speed chip appears only on the playing message and shows the raw float, e.g. 1.5 as
        // "1.5x".
        if (isPlayingThis) {
            Text(
                "${voiceSpeed}x",
                color = textColor,
                fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = CycleVoiceSpeedAction).padding(6.dp),
            )
        }
    }
}

/** The body with each web address made a link that [onOpenUrl] opens. */
private fun linkifiedBody(body: String, onOpenUrl: (String) -> Unit): AnnotatedString = buildAnnotatedString {
    // Walks the matches in order. Last marks where plain text resumes, so the text between links
    // is appended unchanged.
    var last = 0
    URL_REGEX.findAll(body).forEach { match ->
        append(body.substring(last, match.range.first))
        val url = match.value
        withLink(
            LinkAnnotation.Clickable(
                tag = url,
                styles = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline)),
                linkInteractionListener = { onOpenUrl(url) },
            ),
        ) { append(url) }
        // The match range's last index is inclusive, hence the +1. For example, a match spanning
        // 4..8 sets last to 9.
        last = match.range.last + 1
    }
    // Appends the text after the final link; with no matches, the whole body is appended as plain
    // text.
    append(body.substring(last))
}

private fun formatVoiceTime(ms: Long): String {
    // Whole seconds, with negatives clamped to 0. For example, 125000 ms gives "2:05" and 3725000
    // ms gives "62:05", since minutes never roll into hours.
    val totalSec = (ms / 1000L).coerceAtLeast(0)
    return "%d:%02d".format(totalSec / 60, totalSec % 60)
}

/**
 * Binary units. For example, 2621440 gives "2.5 MB", 1536 gives "2 KB", 512 gives "512 B", and
 * 1048575 gives "1024 KB" because it sits just under the MB threshold.
 */
private fun formatFileSize(bytes: Long): String = when {
    bytes >= 1_048_576L -> "%.1f MB".format(bytes / 1_048_576.0)
    bytes >= 1024L -> "%.0f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}
