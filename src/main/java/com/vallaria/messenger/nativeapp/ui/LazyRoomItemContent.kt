/*
 * Renders one lazy-list row by finding the room at the given index and passing RoomItem callbacks
 * bound to that room.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.vallaria.messenger.nativeapp.data.RoomSummary

internal class LazyRoomItemContent(
    private val items: List<RoomSummary>,
    private val onOpenRoom: (RoomSummary) -> Unit,
    private val onRequestJoin: (RoomSummary) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within items, or this lookup throws.
        val summary = items[index]
        RoomItem(
            summary = summary,
            onOpenRoom = remember(onOpenRoom, summary) { OpenRoomAction(onOpenRoom, summary) },
            onRequestJoin = remember(onRequestJoin, summary) { RequestJoinAction(onRequestJoin, summary) }
        )
    }
}
