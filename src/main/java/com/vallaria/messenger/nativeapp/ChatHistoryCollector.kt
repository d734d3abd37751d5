/*
 * Takes a batch of history for one chat and decrypts it for the current user. The visible message
 * list is refreshed only when the batch belongs to the open chat. The messages with server ids are
 * then stored, along with the contact's last-message preview.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.db.toEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ChatHistoryCollector(private val viewModel: AppViewModel) : FlowCollector<Pair<Int, List<ChatMessage>>> {
    override suspend fun emit(value: Pair<Int, List<ChatMessage>>) {
        val (chatId, incoming) = value
        val currentUserId = viewModel._user.value?.id ?: viewModel.e2ee.myUserId
        val decrypted = viewModel.e2ee.decryptMessages(incoming, currentUserId)
        // For any other chat the base is empty, so merged holds only this batch and the visible
        // list stays untouched.
        val shouldMergeForChat = chatId == viewModel.activeChatId
        val base = if (shouldMergeForChat) viewModel._chatMessages.value else emptyList()
        val merged = viewModel.mergeMessagesById(base, decrypted)
        if (shouldMergeForChat) {
            if (!viewModel.sameChatDisplaySnapshot(viewModel._chatMessages.value, merged)) {
                viewModel._chatMessages.value = merged
            }
        }
        // Only ids above zero are stored. For example, merged ids -2, 5 and 9 keep 5 and 9, and
        // message 9 supplies the contact preview.
        val persistable = merged.filter { it.id > 0 }
        if (persistable.isNotEmpty()) {
            viewModel.messageDao.upsertAll(persistable.map { it.toEntity(chatId) })
            persistable.forEach { viewModel.cacheMessageMedia(it) }
            persistable.maxByOrNull { it.id }?.let {
                viewModel.contactDao.updateLastMessage(chatId, it.previewText(), it.createdAt, it.id.toLong())
            }
        }
    }
}
