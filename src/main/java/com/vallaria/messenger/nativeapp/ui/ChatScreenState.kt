package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.vallaria.messenger.nativeapp.data.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Readers and writers of the chat screen's state holders, shared by its action classes.

/** Leaves selection mode: nothing selected, and neither batch dialog open. */
internal fun exitSelection(
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Int>>,
    showBatchDeleteConfirm: MutableState<Boolean>,
    showBatchForwardPicker: MutableState<Boolean>,
) {
    selectionMode.value = false
    selectedIds.value = emptySet()
    showBatchDeleteConfirm.value = false
    showBatchForwardPicker.value = false
}

/** Selects [msg], turns selection mode on and closes the message menu. */
internal fun enterSelection(
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Int>>,
    menuMsg: MutableState<ChatMessage?>,
    msg: ChatMessage,
) {
    selectedIds.value = selectedIds.value + msg.id
    selectionMode.value = true
    menuMsg.value = null
}

internal fun setShowBatchForwardPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShowBatchDeleteConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** The message whose reaction picker is open; null closes it. */
internal fun setReactMsg(state: MutableState<ChatMessage?>, value: ChatMessage?) {
    state.value = value
}

/** The message whose menu is open; null closes it. */
internal fun <M> setMenuMsg(state: MutableState<M?>, value: M?) {
    state.value = value
}

internal fun readSelectionMode(state: MutableState<Boolean>): Boolean = state.value

internal fun writePreviewSticker(state: MutableState<StickerPreviewModel?>, model: StickerPreviewModel?) {
    state.value = model
}

internal fun writeMediaViewer(state: MutableState<ChatMediaViewerState?>, viewer: ChatMediaViewerState?) {
    state.value = viewer
}

internal fun writeStickToBottom(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun writeShowEmojiPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSuppressNearBottomWrite(state: MutableState<Boolean>): Boolean = state.value

/** Hides the keyboard and the emoji panel. */
internal fun dismissKeyboard(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    showEmojiPicker: MutableState<Boolean>,
) {
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
    writeShowEmojiPicker(showEmojiPicker, false)
}

/** Scrolls to the message with [messageId]; a message not in the timeline leaves the list as is. */
internal fun scrollToMessageId(
    timelineItems: List<ChatTimelineItem<ChatMessage>>,
    scope: CoroutineScope,
    listState: LazyListState,
    messageId: Int,
) {
    val index = timelineItems.indexOfFirst { it is ChatTimelineItem.Entry && it.data.id == messageId }
    if (index >= 0) scope.launch { listState.animateScrollToItem(index) }
}

/**
 * Scrolls to the end and keeps the list there, with the near-bottom tracking paused while it moves;
 * the new-message chip and a pending outgoing scroll are done with.
 */
internal suspend fun pinChatToBottom(
    listState: LazyListState,
    suppressNearBottomWrite: MutableState<Boolean>,
    stickToBottom: MutableState<Boolean>,
    showNewMsgChip: MutableState<Boolean>,
    forceScrollOnOutgoing: MutableState<Boolean>,
    animate: Boolean,
) {
    suppressNearBottomWrite.value = true
    try {
        // One frame first, so items composed just now are laid out and counted.
        withFrameNanos { }
        listState.scrollToBottomEnd(animate)
    } finally {
        suppressNearBottomWrite.value = false
    }
    writeStickToBottom(stickToBottom, true)
    showNewMsgChip.value = false
    forceScrollOnOutgoing.value = false
}

/**
 * Called as the user sends: the list goes to the end now, and [forceScrollOnOutgoing] makes it
 * follow the message when it lands even if the user had scrolled up.
 */
internal fun markOutgoingSendScroll(
    timelineItems: List<ChatTimelineItem<ChatMessage>>,
    scope: CoroutineScope,
    forceScrollOnOutgoing: MutableState<Boolean>,
    stickToBottom: MutableState<Boolean>,
    showNewMsgChip: MutableState<Boolean>,
    listState: LazyListState,
    suppressNearBottomWrite: MutableState<Boolean>,
) {
    forceScrollOnOutgoing.value = true
    writeStickToBottom(stickToBottom, true)
    showNewMsgChip.value = false
    if (timelineItems.isEmpty()) return
    scope.launch {
        suppressNearBottomWrite.value = true
        try {
            listState.scrollToBottomEnd(animate = true)
        } finally {
            suppressNearBottomWrite.value = false
        }
    }
}
