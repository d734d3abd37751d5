package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.RoomMember
import com.vallaria.messenger.nativeapp.data.RoomSummary
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies room and member updates for the active room: ensures the room key, reloads cached
 * messages, then requests the room history and reloads the room list.
 */
internal class RoomJoinedCollector(
    private val model: AppViewModel,
) : FlowCollector<Pair<RoomSummary, List<RoomMember>>> {
    override suspend fun emit(value: Pair<RoomSummary, List<RoomMember>>) {
        val (updatedRoom, members) = value
        val rid = updatedRoom.id
        // Updates for any room other than the active one are ignored.
        if (model.activeRoomId != rid) return
        // Room and members are published before key setup, whether or not it succeeds.
        model._currentRoom.value = updatedRoom
        model._roomMembers.value = members
        try {
            model.e2ee.ensureRoomKey(updatedRoom.id, members.map { it.id })
        } catch (_: Exception) {
            // Key setup failures don't stop the message reload.
        }
        // Cache reload runs after the key step, so it can use a newly set-up key.
        model.reloadRoomMessagesFromCache(rid)
        model.socket.emitGetRoomHistory(updatedRoom.id)
        model.loadRooms()
    }
}
