/*
 * Switches from the member list to one member's profile. It hides the list, builds a profile
 * preview from the member, then resets add-contact state.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.RoomMember
import com.vallaria.messenger.nativeapp.data.RoomUserPreview

private class RoomChatOpenMemberProfile(
    private val member: RoomMember,
    private val onClearAddContactState: () -> Unit,
    private val showMembers: MutableState<Boolean>,
    private val profileUser: MutableState<RoomUserPreview?>,
) : () -> Unit {
  override fun invoke() {
    setShowMembers(showMembers, false)
    // id, yahooId and displayName are copied as they are; the avatar URL comes from
    // resolvedAvatarUrl().
    setProfileUser(
        profileUser,
        RoomUserPreview(
            id = member.id,
            yahooId = member.yahooId,
            displayName = member.displayName,
            avatarUrl = member.resolvedAvatarUrl(),
        ),
    )
    // The add-contact reset comes last, after the new preview has been stored.
    onClearAddContactState()
  }
}
