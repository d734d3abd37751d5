/*
 * Builds list keys for timeline items, and separate prefixes keep a day header's key from matching
 * a message's.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

internal val TimelineItemKey = { item: ChatTimelineItem<ChatMessage> ->
    when (item) {
        is ChatTimelineItem.DayHeader -> "day-${item.dayKey}"
        is ChatTimelineItem.Entry -> "msg-${item.data.id}"
    }
}
