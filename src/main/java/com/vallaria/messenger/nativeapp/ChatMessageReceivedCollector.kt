/*
 * Handles one live incoming message. It is decrypted, offered for auto-save and media caching, and
 * appended to the open chat if it belongs there. It is then persisted and may raise a
 * notification, and it can take the sender's contact out of the archive.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.db.toBuddy
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMessageReceivedCollector(private val viewModel: AppViewModel) : FlowCollector<ChatMessage> {
    override suspend fun emit(value: ChatMessage) {
        val currentUserId = viewModel._user.value?.id ?: viewModel.e2ee.myUserId
        val decrypted = viewModel.e2ee.decryptMessage(value, currentUserId)
        viewModel.maybeAutoSave(decrypted)
        viewModel.cacheMessageMedia(decrypted)
        val peerId = viewModel.activeChatId
        // A message belongs to the open chat when the peer is either its sender or its receiver,
        // and an id that is already shown is never appended twice.
        if (peerId != null && (decrypted.fromId == peerId || decrypted.toId == peerId)) {
            val current = viewModel._chatMessages.value
            if (current.none { it.id == decrypted.id }) {
                viewModel._chatMessages.value = current + decrypted
            }
        }
        viewModel.persistLiveMessage(decrypted)
        viewModel.maybeLocalMessageNotification(decrypted)
        // With "Keep chats archived" off, a new message takes its chat out of the archive.
        if (!viewModel.keepChatsArchived.value) {
            viewModel.contactDao.getById(decrypted.fromId)?.takeIf { it.archived }?.let { viewModel.toggleArchiveContact(it.toBuddy()) }
        }
    }
}
