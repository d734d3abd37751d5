/*
 * Confirms room deletion: the dialog flag is cleared first, and only then does the delete callback
 * run.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class RoomChatConfirmDeleteRoom(
    private val onDeleteRoom: () -> Unit,
    private val confirmDeleteRoom: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    setConfirmDeleteRoom(confirmDeleteRoom, false)
    onDeleteRoom()
  }
}
