/*
 * Changes only the visibility call-invite preference for this room, passing the switch value
 * second and null for the other flag.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomSummary

internal class RoomChatCallInvitePrefsVisible(
    private val onUpdateRoomCallInvitePrefs: (Int, Boolean?, Boolean?) -> Unit,
    private val room: RoomSummary,
) : (Boolean) -> Unit {
  override fun invoke(visible: Boolean) =
      onUpdateRoomCallInvitePrefs(room.id, visible, null)
}
