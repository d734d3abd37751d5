/*
 * Collects room ids and requests that room's members from the socket only when it is the active
 * room.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class RoomMemberRefreshCollector(
    private val model: AppViewModel,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        if (model.activeRoomId == value) {
            model.socket.emitGetRoomMembers(value)
        }
    }
}
