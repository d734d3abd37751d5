/*
 * Gives a member the role "member", closing the member menu before the role callback runs.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.RoomMember

private class RoomChatSetMemberRoleMember(
    private val onSetMemberRole: (Int, String) -> Unit,
    private val member: RoomMember,
    private val memberMenuId: MutableState<Int?>,
) : () -> Unit {
  override fun invoke() {
    setMemberMenuId(memberMenuId, null)
    // The role string is fixed, and the id comes from the member captured at construction.
    onSetMemberRole(member.id, "member")
  }
}
