/*
 * Collects (roomId, members) pairs; for the active room it stores the members, ensures a room key
 * for their ids, then reloads cached messages.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.RoomMember
import kotlinx.coroutines.flow.FlowCollector

internal class RoomMembersCollector(
    private val model: AppViewModel,
) : FlowCollector<Pair<Int, List<RoomMember>>> {

    override suspend fun emit(value: Pair<Int, List<RoomMember>>) {
        val (roomId, members) = value
        if (model.activeRoomId != roomId) return
        model._roomMembers.value = members
        // A failing key call is swallowed so the cached messages still reload.
        try {
            model.e2ee.ensureRoomKey(roomId, members.map { it.id }, true)
        } catch (e: Exception) {
        }
        model.reloadRoomMessagesFromCache(roomId)
    }
}
