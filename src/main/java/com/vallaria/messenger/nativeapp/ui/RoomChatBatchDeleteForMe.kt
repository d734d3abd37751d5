/*
 * Deletes each selected message with the fixed scope "me", then hides the confirmation dialog and
 * leaves selection mode.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class RoomChatBatchDeleteForMe(
    private val selectedMessages: List<RoomMessage>,
    private val onDelete: (RoomMessage, String) -> Unit,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Int>>,
    private val showBatchForwardPicker: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // Messages are passed in list order. An empty selection makes no delete calls but still closes
    // the dialog and exits selection.
    selectedMessages.forEach { onDelete(it, "me") }
    setShowBatchDeleteConfirm(showBatchDeleteConfirm, false)
    exitSelection(selectionMode, selectedIds, showBatchDeleteConfirm, showBatchForwardPicker)
  }
}
