/*
 * Replaces a message's reaction list by id, first in the in-memory messages and then in the
 * database as JSON.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.MessageReaction
import com.vallaria.messenger.nativeapp.data.db.reactionsToJson
import kotlinx.coroutines.flow.FlowCollector

internal class RoomReactionCollector(
    private val model: AppViewModel,
) : FlowCollector<Pair<Int, List<MessageReaction>>> {
    override suspend fun emit(value: Pair<Int, List<MessageReaction>>) {
            val (messageId, reactions) = value
            // No active-room check is made; if no listed message has this id, the list is
            // unchanged.
            model._roomMessages.value = model._roomMessages.value.map {
                if (it.id == messageId) it.copy(reactions = reactions) else it
            }
            model.roomMessageDao.updateReactions(messageId, reactionsToJson(reactions))
        }
}
