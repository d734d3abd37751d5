/*
 * Orders room messages by id with the lowest first, for use in ascending sorts.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class MergeRoomMessageIdAscending : Comparator<RoomMessage> {
    override fun compare(a: RoomMessage, b: RoomMessage): Int = compareValues(a.id, b.id)
}
