/*
 * Key selector that identifies a room member by its numeric id.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomMember

internal object RoomChatMemberIdSelector : (RoomMember) -> Int {
  override fun invoke(it: RoomMember): Int = it.id
}
