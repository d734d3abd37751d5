/*
 * Handles a press on one message. In selection mode it toggles that message's selection; otherwise
 * it opens the message menu by storing the message in menuMsg.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class ToggleOrOpenMenuAction(
    private val msg: ChatMessage,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Int>>,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val showBatchForwardPicker: MutableState<Boolean>,
    private val menuMsg: MutableState<ChatMessage?>,
) : () -> Unit {

    override fun invoke() {
        if (selectionMode.value) {
            // This may leave selection mode if the toggle empties the selected set.
            toggleSelect(selectedIds, selectionMode, showBatchDeleteConfirm, showBatchForwardPicker, msg)
        } else {
            menuMsg.value = msg
        }
    }
}
