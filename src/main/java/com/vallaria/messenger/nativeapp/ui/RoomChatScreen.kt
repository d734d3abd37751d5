package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.RoomMember
import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.data.RoomUserPreview

// The screen's state writers and readers, as its action classes call them.

internal fun setMemberMenuId(memberMenuId: MutableState<Int?>, value: Int?) { memberMenuId.value = value }

internal fun setAddMemberYahooId(addMemberYahooId: MutableState<String>, value: String) { addMemberYahooId.value = value }

internal fun getAddMemberYahooId(addMemberYahooId: MutableState<String>): String = addMemberYahooId.value

internal fun setConfirmDeleteRoom(confirmDeleteRoom: MutableState<Boolean>, value: Boolean) { confirmDeleteRoom.value = value }

internal fun setShowMembers(showMembers: MutableState<Boolean>, value: Boolean) { showMembers.value = value }

internal fun setProfileUser(profileUser: MutableState<RoomUserPreview?>, value: RoomUserPreview?) { profileUser.value = value }

/**
 * Shows the profile of a message's sender, as the members list knows them (the message's own
 * sender fields when they are not in it). The user's own messages open nothing.
 */
internal fun openProfile(
    myUserId: Int?,
    myYahooId: String?,
    membersById: Map<Int, RoomMember>,
    onClearAddContactState: () -> Unit,
    profileUser: MutableState<RoomUserPreview?>,
    msg: RoomMessage,
) {
    if (msg.isFromCurrentUser(myUserId, myYahooId)) return
    val member = membersById[msg.fromId]
    onClearAddContactState()
    setProfileUser(
        profileUser,
        RoomUserPreview(
            id = msg.fromId,
            yahooId = member?.yahooId ?: msg.fromYahooId.orEmpty(),
            displayName = member?.displayName ?: msg.fromName ?: msg.fromYahooId ?: "Member",
            avatarUrl = member?.resolvedAvatarUrl(),
        ),
    )
}
