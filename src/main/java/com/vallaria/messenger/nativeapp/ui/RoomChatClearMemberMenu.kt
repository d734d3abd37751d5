/*
 * Closes any open member menu by setting the stored member id to null.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

private class RoomChatClearMemberMenu(
    private val memberMenuId: MutableState<Int?>,
) : () -> Unit {
  override fun invoke() {
    setMemberMenuId(memberMenuId, null)
  }
}
