/*
 * Runs as a no-argument callback: each selected message goes to onDelete with the "me" scope,
 * whatever its isDeleted flag, then the batch delete confirmation is hidden and the selection, id
 * and forward-picker states are passed to exitSelection.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class ChatScreenDeleteSelectedForMe(
    private val selectedMessages: List<ChatMessage>,
    private val onDelete: (ChatMessage, String) -> Unit,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Int>>,
    private val showBatchForwardPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedMessages.forEach { onDelete(it, "me") }
        showBatchDeleteConfirm.value = false
        exitSelection(selectionMode, selectedIds, showBatchDeleteConfirm, showBatchForwardPicker)
    }
}
