/*
 * Opens the action menu for one member by storing that member's id as the menu's target.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.RoomMember

private class RoomChatOpenMemberMenu(
    private val member: RoomMember,
    private val memberMenuId: MutableState<Int?>,
) : () -> Unit {
  override fun invoke() {
    setMemberMenuId(memberMenuId, member.id)
  }
}
