package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import kotlin.math.roundToInt

/** A call of this chat, centred: its kind, outcome and length as the caller or callee sees it. */
@Composable
internal fun CallLogBubble(msg: ChatMessage, isMine: Boolean, myUserId: Int?) {
    val yc = LocalYoyoColors.current
    val meta = msg.callLogMeta() ?: return
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Center) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(yc.bubbleCallLog)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val missed = meta.outcome.equals("missed", ignoreCase = true) && !isMine
            Icon(
                if (meta.isVideo) Icons.Default.Videocam else Icons.Default.Call,
                contentDescription = null,
                tint = if (missed) yc.danger else YoyoPurpleSoft,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            Column {
                Text(meta.title(isMine, myUserId), color = yc.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                meta.subtitle()?.let { Text(it, color = yc.textSecondary, fontSize = 11.sp) }
            }
            Spacer(Modifier.width(8.dp))
            MessageTimestamp(createdAt = msg.createdAt.orEmpty())
        }
    }
}

/** A buzz, centred: its text, which already names who buzzed, and when. */
@Composable
internal fun BuzzEventBubble(msg: ChatMessage) {
    val yc = LocalYoyoColors.current
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Center) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(YoyoPurpleSoft.copy(alpha = 0.25f))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "📳 ${msg.body.ifBlank { "Buzz!" }}",
                color = yc.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(8.dp))
            MessageTimestamp(createdAt = msg.createdAt.orEmpty())
        }
    }
}

/**
 * Lets [content] be dragged right by up to 72 dp; let go past 45% of that, it replies through
 * [onReply]. A reply arrow fades in behind it as it moves. When not [enabled] it does not move.
 */
@Composable
internal fun SwipeToReplyContainer(
    enabled: Boolean,
    onReply: () -> Unit,
    content: @Composable () -> Unit,
) {
    val maxPx = with(LocalDensity.current) { 72.dp.toPx() }
    val offsetX = remember { mutableFloatStateOf(0f) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(enabled, onReply) {
                if (!enabled) return@pointerInput
                detectHorizontalDragGestures(
                    onDragEnd = SwipeToReplyReleaseAction(maxPx, onReply, offsetX),
                    onDragCancel = SwipeToReplyResetAction(offsetX),
                    onHorizontalDrag = SwipeToReplyDragAction(maxPx, offsetX),
                )
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        if (offsetX.floatValue > 0f) {
            Icon(
                Icons.AutoMirrored.Filled.Reply,
                contentDescription = null,
                tint = YoyoPurpleSoft,
                modifier = Modifier.padding(start = 12.dp).alpha((offsetX.floatValue / maxPx).coerceIn(0f, 1f)),
            )
        }
        Box(Modifier.offset { IntOffset(offsetX.floatValue.roundToInt(), 0) }) {
            content()
        }
    }
}
