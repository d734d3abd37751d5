/*
 * Applies a server delete event given as room id, message id and scope. The scope "everyone" keeps
 * a tombstone that is marked deleted, with its body and reactions cleared, while any other scope
 * removes the message outright.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class RoomMessageDeleteCollector(
    private val model: AppViewModel,
) : FlowCollector<Triple<Int, Int, String>> {
    override suspend fun emit(value: Triple<Int, Int, String>) {
            val (roomId, messageId, scope) = value
            if (scope == "everyone") model.roomMessageDao.markDeleted(messageId)
            else model.roomMessageDao.deleteById(messageId)
            // Only the open room's in-memory list changes; other rooms rely on the database
            // update.
            if (model.activeRoomId == roomId) {
                model._roomMessages.value = if (scope == "everyone") {
                    model._roomMessages.value.map {
                        if (it.id == messageId) it.copy(body = "", deleted = true, reactions = emptyList()) else it
                    }
                } else {
                    model._roomMessages.value.filterNot { it.id == messageId }
                }
            }
        }
}
