/*
 * Dismisses the delete-room confirmation by clearing its flag, without deleting anything.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class RoomChatCancelDeleteRoomConfirm(
    private val confirmDeleteRoom: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    setConfirmDeleteRoom(confirmDeleteRoom, false)
  }
}
