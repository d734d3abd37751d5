/*
 * Resets all member-dialog state in one call: hides the member list, closes any member menu and
 * empties the add-member input.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class RoomChatResetMemberDialogs(
    private val showMembers: MutableState<Boolean>,
    private val memberMenuId: MutableState<Int?>,
    private val addMemberYahooId: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    setShowMembers(showMembers, false)
    setMemberMenuId(memberMenuId, null)
    setAddMemberYahooId(addMemberYahooId, "")
  }
}
