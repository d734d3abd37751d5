/*
 * Builds a lazy-list key for a room as "d-" plus its id.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomSummary

internal object DirectRoomKey : (RoomSummary) -> Any {
    override fun invoke(it: RoomSummary): Any = "d-${it.id}"
}
