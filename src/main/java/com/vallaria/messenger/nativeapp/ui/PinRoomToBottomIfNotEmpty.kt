/*
 * Runs pinRoomToBottom only when the timeline has items, passing the list state and the three
 * mutable flags through unchanged, with true as the last argument.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

/** Scroll to the bottom only when [timelineItems] is non-empty. */
internal suspend fun pinRoomToBottomIfNotEmpty(
    timelineItems: List<ChatTimelineItem<RoomMessage>>,
    listState: androidx.compose.foundation.lazy.LazyListState,
    suppressNearBottomWrite: MutableState<Boolean>,
    stickToBottom: MutableState<Boolean>,
    forceScrollOnOutgoing: MutableState<Boolean>,
) {
    // For an empty list nothing is called, so this function changes neither the scroll position
    // nor any flag.
    if (timelineItems.isNotEmpty()) pinRoomToBottom(listState, suppressNearBottomWrite, stickToBottom, forceScrollOnOutgoing, true)
}
