/*
 * Changes only the other-auto-join call-invite preference for this room, passing null for the
 * visibility flag and the switch value third.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomSummary

internal class RoomChatCallInvitePrefsOther(
    private val onUpdateRoomCallInvitePrefs: (Int, Boolean?, Boolean?) -> Unit,
    private val room: RoomSummary,
) : (Boolean) -> Unit {
  override fun invoke(otherAutoJoin: Boolean) =
      onUpdateRoomCallInvitePrefs(room.id, null, otherAutoJoin)
}
