/*
 * Maps each timeline item to a list key, so message id 5 gives "msg-5".
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal object RoomTimelineItemKey : (ChatTimelineItem<RoomMessage>) -> String {
    /**
     * The prefixes keep message keys and day keys apart.
     */
    override fun invoke(item: ChatTimelineItem<RoomMessage>): String = when (item) {
        is ChatTimelineItem.Entry -> "msg-${item.data.id}"
        is ChatTimelineItem.DayHeader -> "day-${item.dayKey}"
    }
}
