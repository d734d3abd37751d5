/*
 * Opens the profile for this entry's message by handing openProfile the current user's ids, the
 * member map, the add-contact reset callback and the profile state.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMember
import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.data.RoomUserPreview

internal class OpenProfileAction(
    private val item: ChatTimelineItem<RoomMessage>,
    private val myUserId: Int?,
    private val myYahooId: String?,
    private val membersById: Map<Int, RoomMember>,
    private val onClearAddContactState: () -> Unit,
    private val profileUser: MutableState<RoomUserPreview?>,
) : () -> Unit {
    override fun invoke() {
        // The message goes last, and the cast throws for a DayHeader item.
        openProfile(
            myUserId,
            myYahooId,
            membersById,
            onClearAddContactState,
            profileUser,
            (item as ChatTimelineItem.Entry).data,
        )
    }
}
