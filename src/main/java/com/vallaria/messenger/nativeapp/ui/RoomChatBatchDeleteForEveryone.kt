/*
 * Deletes every selected message, then hides the batch-delete confirmation and leaves selection
 * mode. The scope chosen for each message depends on whether it is already marked deleted.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class RoomChatBatchDeleteForEveryone(
    private val selectedMessages: List<RoomMessage>,
    private val onDelete: (RoomMessage, String) -> Unit,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Int>>,
    private val showBatchForwardPicker: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // A message with isDeleted true gets scope "me"; all others get "everyone", one callback per
    // message.
    selectedMessages.forEach { msg ->
      onDelete(msg, if (msg.isDeleted) "me" else "everyone")
    }
    setShowBatchDeleteConfirm(showBatchDeleteConfirm, false)
    // exitSelection is also given the confirm flag, which has just been set to false.
    exitSelection(selectionMode, selectedIds, showBatchDeleteConfirm, showBatchForwardPicker)
  }
}
