/*
 * Builds list keys as "my-" plus the room id, so they differ from DirectRoomKey's keys.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomSummary

internal object MyRoomKey : (RoomSummary) -> Any {
    override fun invoke(it: RoomSummary): Any = "my-${it.id}"
}
