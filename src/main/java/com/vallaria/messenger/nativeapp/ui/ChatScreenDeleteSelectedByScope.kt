/*
 * Runs as a no-argument callback: it passes each selected message to onDelete, then hides the
 * batch delete confirmation and hands the selection states to exitSelection.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class ChatScreenDeleteSelectedByScope(
    private val selectedMessages: List<ChatMessage>,
    private val onDelete: (ChatMessage, String) -> Unit,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Int>>,
    private val showBatchForwardPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The scope is chosen per message: one already marked isDeleted gets "me", and any other
        // gets "everyone".
        selectedMessages.forEach { onDelete(it, if (it.isDeleted) "me" else "everyone") }
        showBatchDeleteConfirm.value = false
        exitSelection(selectionMode, selectedIds, showBatchDeleteConfirm, showBatchForwardPicker)
    }
}
