/*
 * When a user leaves the open room, asks the socket for its member list again; the Boolean in the
 * pair is ignored.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class RoomUserLeftCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(pair: Pair<Int, Boolean>) {
        val (roomId, _) = pair
        if (viewModel.activeRoomId == roomId) viewModel.socket.emitGetRoomMembers(roomId)
    }
}
