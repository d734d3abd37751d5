/*
 * Applies a deletion of one direct message to the visible chat list and to the stored messages.
 * The scope string decides whether the message is removed or kept as a tombstone.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class ChatMessageDeleteCollector(private val viewModel: AppViewModel) : FlowCollector<Pair<Int, String>> {
    override suspend fun emit(value: Pair<Int, String>) {
        val messageId = value.first
        val scope = value.second
        // Scope "me" removes the message entirely; any other scope keeps it as an emptied, deleted
        // placeholder.
        if (scope == "me") {
            viewModel._chatMessages.value = viewModel._chatMessages.value.filterNot { it.id == messageId }
            viewModel.messageDao.deleteById(messageId)
        } else {
            viewModel._chatMessages.value = viewModel._chatMessages.value.map {
                if (it.id == messageId) {
                    // The tombstone keeps its id and place in the list but loses its body, and the
                    // stored row is marked the same way below.
                    it.copy(body = "", deleted = true)
                } else {
                    it
                }
            }
            viewModel.messageDao.markDeleted(messageId)
        }
    }
}
