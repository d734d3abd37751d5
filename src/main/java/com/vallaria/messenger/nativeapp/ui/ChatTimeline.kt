/*
 * Helpers for a chat timeline. Extensions on LazyListState measure how far the last item reaches
 * below the viewport and decide whether the list should keep following new messages. Another
 * extension scrolls to the end and corrects over several frames, using distanceBelowViewportPx
 * each time it measures. groupMessagesByDay turns messages into a flat list of day headers and
 * entries, and two composables draw the header pill and a timestamp with delivery ticks.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.ui.theme.YoyoCard
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import com.vallaria.messenger.nativeapp.ui.theme.YoyoTextSecondary

/** Pixels the last item extends below the viewport end; a large sentinel when the last item isn't visible. */
internal fun LazyListState.distanceBelowViewportPx(): Int {
    val layout = layoutInfo
    val total = layout.totalItemsCount
    if (total == 0) return 0
    // A quarter of Int.MAX_VALUE means "far below" whenever the last item isn't laid out, so any
    // caller comparing against a small threshold treats it as not at the end.
    val lastVisible = layout.visibleItemsInfo.lastOrNull() ?: return Int.MAX_VALUE / 4
    if (lastVisible.index < total - 1) return Int.MAX_VALUE / 4
    val itemBottom = lastVisible.offset + lastVisible.size
    val viewportBottom = layout.viewportEndOffset
    // A last item ending above the viewport end, as in a short list, reports 0 rather than a
    // negative gap.
    return (itemBottom - viewportBottom).coerceAtLeast(0)
}

/** Follow the bottom unless the user scrolled up to read history. */
internal fun LazyListState.isNearBottom(thresholdPx: Int): Boolean {
    val layout = layoutInfo
    val total = layout.totalItemsCount
    // An empty list counts as at the bottom, so the first message to arrive is followed.
    if (total == 0) return true
    val lastVisible = layout.visibleItemsInfo.lastOrNull() ?: return false
    if (lastVisible.index < total - 1) return false

    val itemBottom = lastVisible.offset + lastVisible.size
    val viewportBottom = layout.viewportEndOffset
    val distanceBelow = itemBottom - viewportBottom
    // Tall last items get more slack, capped at 1.5× the threshold. With a threshold of 100 and an
    // 800px item, min(200, 150) = 150 is the effective threshold. With a 200px item, min(50, 150)
    // = 50 loses to the base 100.
    val tallTailTolerance = minOf(lastVisible.size / 4, thresholdPx + thresholdPx / 2)
    val effectiveThreshold = maxOf(thresholdPx, tallTailTolerance)
    if (distanceBelow <= effectiveThreshold) return true
    return false
}

/** Jump to the newest message end, correcting for layout changes over a few frames. */
internal suspend fun LazyListState.scrollToBottomEnd(animate: Boolean = false) {
    val lastIndex = layoutInfo.totalItemsCount - 1
    if (lastIndex < 0) return
    // Waiting for frames before and after the jump lets the list's layout settle, so the later
    // measurements reflect the new position.
    withFrameNanos { }
    if (animate) {
        animateScrollToItem(lastIndex)
    } else {
        scrollToItem(lastIndex)
    }
    withFrameNanos { }
    withFrameNanos { }
    // scrollToItem can leave a tall last item extending past the viewport end, so the remaining
    // gap is scrolled explicitly. Gaps of 1px or less are ignored.
    val byLayout = distanceBelowViewportPx()
    if (byLayout > 1) {
        if (animate) animateScrollBy(byLayout.toFloat()) else scrollBy(byLayout.toFloat())
    }
    withFrameNanos { }
    // A last non-animated pass covers any gap that is still measured after the correction frame.
    val byMeasured = distanceBelowViewportPx()
    if (byMeasured > 1) {
        scrollBy(byMeasured.toFloat())
    }
}

/**
 * Expects messages already in time order. A header is emitted whenever the day key differs from
 * the previous message's, so days A, A, B give Header A, Entry, Entry, Header B, Entry. Unsorted
 * input would repeat headers for the same day.
 */
internal fun <T> groupMessagesByDay(
    messages: List<T>,
    createdAt: (T) -> String
): List<ChatTimelineItem<T>> {
    if (messages.isEmpty()) return emptyList()
    val out = ArrayList<ChatTimelineItem<T>>(messages.size + 4)
    var currentDay: String? = null
    messages.forEach { message ->
        val ts = createdAt(message)
        val day = ChatTimeUtils.dayKey(ts)
        if (day != currentDay) {
            currentDay = day
            out.add(ChatTimelineItem.DayHeader(label = ChatTimeUtils.formatDayLabel(ts), dayKey = day))
        }
        out.add(ChatTimelineItem.Entry(message))
    }
    return out
}

@Composable
internal fun DayHeaderRow(label: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(YoyoCard.copy(alpha = 0.7f))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = YoyoTextSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
internal fun MessageTimestamp(
    createdAt: String,
    modifier: Modifier = Modifier,
    mine: Boolean = false,
    deliveryStatus: String = "sent"
) {
    val time = ChatTimeUtils.formatTime(createdAt)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty formatted time drops the text but still shows ticks for own messages.
        if (time.isNotEmpty()) {
            Text(
                text = time,
                color = YoyoTextSecondary.copy(alpha = 0.85f),
                fontSize = 10.sp
            )
        }
        if (mine) {
            // Only own messages get ticks. "pending" shows one tick, "read" shows two purple
            // ticks, and any other status, including the default "sent", shows two plain ticks.
            val (tick, tint) = when (deliveryStatus) {
                "pending" -> "✓" to YoyoTextSecondary.copy(alpha = 0.7f)
                "delivered" -> "✓✓" to YoyoTextSecondary.copy(alpha = 0.9f)
                "read" -> "✓✓" to YoyoPurpleSoft
                else -> "✓✓" to YoyoTextSecondary.copy(alpha = 0.85f)
            }
            Text(
                text = " $tick",
                color = tint,
                fontSize = 11.sp
            )
        }
    }
}
