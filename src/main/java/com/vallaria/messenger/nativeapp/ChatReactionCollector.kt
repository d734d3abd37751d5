/*
 * Applies reaction updates for one message id: the matching message in the in-memory list gets the
 * new reaction list, and the stored row is updated with the same list as JSON.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.MessageReaction
import com.vallaria.messenger.nativeapp.data.db.reactionsToJson
import kotlinx.coroutines.flow.FlowCollector

internal class ChatReactionCollector(private val viewModel: AppViewModel) : FlowCollector<Pair<Int, List<MessageReaction>>> {
            override suspend fun emit(update: Pair<Int, List<MessageReaction>>) {
                val (messageId, reactions) = update
                viewModel._chatMessages.value = viewModel._chatMessages.value.map { msg ->
                    if (msg.id == messageId) msg.copy(reactions = reactions) else msg
                }
                // The store is written even when the message is not in the current list.
                viewModel.messageDao.updateReactions(messageId, reactionsToJson(reactions))
            }
        }
