/*
 * Calls pinChatToBottom only when the timeline has items, passing on the list state and the four
 * boolean states it receives; as a suspend extension on CoroutineScope, it runs inside the
 * caller's coroutine.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.LazyListState

import com.vallaria.messenger.nativeapp.data.ChatMessage

import kotlinx.coroutines.CoroutineScope

/**
 * Pins the chat to the bottom when the timeline is non-empty.
 */
internal suspend fun CoroutineScope.pinChatIfNotEmpty(
    timelineItems: List<ChatTimelineItem<ChatMessage>>,
    listState: LazyListState,
    suppressNearBottomWrite: androidx.compose.runtime.MutableState<Boolean>,
    stickToBottom: androidx.compose.runtime.MutableState<Boolean>,
    showNewMsgChip: androidx.compose.runtime.MutableState<Boolean>,
    forceScrollOnOutgoing: androidx.compose.runtime.MutableState<Boolean>
) {
    // With an empty timeline, the function returns without changing any state.
    if (timelineItems.isNotEmpty()) {
        pinChatToBottom(
            listState,
            suppressNearBottomWrite,
            stickToBottom,
            showNewMsgChip,
            forceScrollOnOutgoing,
            true
        )
    }
}
