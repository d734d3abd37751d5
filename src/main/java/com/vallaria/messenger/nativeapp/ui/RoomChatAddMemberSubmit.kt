/*
 * Submits the pending add-member id after trimming it. Whitespace-only input such as "  " does
 * nothing. Otherwise the callback gets the trimmed id and then the field is cleared.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class RoomChatAddMemberSubmit(
    private val onAddRoomMember: (String) -> Unit,
    private val addMemberYahooId: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    val yid = getAddMemberYahooId(addMemberYahooId).trim()
    if (yid.isNotEmpty()) {
      onAddRoomMember(yid)
      setAddMemberYahooId(addMemberYahooId, "")
    }
  }
}
