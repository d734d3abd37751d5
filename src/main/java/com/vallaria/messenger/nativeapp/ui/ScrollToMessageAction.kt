/*
 * Turns a message id into a scroll request by passing it to scrollToMessageId. The timeline items,
 * coroutine scope and list state are fixed when the action is built, so the item list captured
 * then is the one used.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.LazyListState
import com.vallaria.messenger.nativeapp.data.ChatMessage
import kotlinx.coroutines.CoroutineScope

internal class ScrollToMessageAction(
    private val timelineItems: List<ChatTimelineItem<ChatMessage>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) : (Int) -> Unit {

    override fun invoke(messageId: Int) = scrollToMessageId(timelineItems, scope, listState, messageId)
}
