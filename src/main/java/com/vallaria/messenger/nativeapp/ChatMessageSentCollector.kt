/*
 * Handles the server's echo of a message this user sent. The matching outbox entry is deleted, and
 * in the open chat the negative-id placeholder is replaced by the confirmed message. The message
 * is then persisted.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ChatMessage
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMessageSentCollector(private val viewModel: AppViewModel) : FlowCollector<ChatMessage> {
    override suspend fun emit(value: ChatMessage) {
        val currentUserId = viewModel._user.value?.id ?: viewModel.e2ee.myUserId
        val decrypted = viewModel.e2ee.decryptMessage(value, currentUserId)
        // A blank client id counts as none, which sends both the outbox lookup and the placeholder
        // match down the peer-and-body path.
        val clientId = decrypted.clientMessageId?.ifBlank { null }
        if (clientId != null) {
            viewModel.pendingMessageDao.deleteByClientMessageId(clientId)
        } else {
            // Without a client id, match the pending direct message by peer and body.
            viewModel.pendingMessageDao.getAll()
                .firstOrNull { it.scope == "dm" && it.peerId == decrypted.toId && it.body == decrypted.body }
                ?.let { viewModel.pendingMessageDao.delete(it.localId) }
        }
        val peerId = viewModel.activeChatId
        if (peerId != null && (decrypted.fromId == peerId || decrypted.toId == peerId)) {
            // Drop local placeholders (negative ids) that this confirmed message replaces.
            val filtered = viewModel._chatMessages.value.filter { message ->
                val optimistic =
                    message.id < 0 &&
                        (
                            (clientId != null && message.clientMessageId == clientId) ||
                                (clientId == null && message.body == decrypted.body && message.toId == decrypted.toId)
                            )
                // With no client id, every placeholder with the same body sent to the same peer is
                // dropped together, while the outbox deletion above removes only the first match.
                !optimistic
            }
            // If the confirmed id is already listed, the list is kept as it is. Otherwise the
            // message is appended, and an empty delivery status is shown as "sent".
            val existingIndex = filtered.indexOfFirst { it.id == decrypted.id }
            val next = if (existingIndex >= 0) {
                filtered
            } else {
                filtered + decrypted.copy(
                    deliveryStatus = decrypted.deliveryStatus.ifBlank { "sent" },
                )
            }
            viewModel._chatMessages.value = next
        }
        viewModel.persistLiveMessage(decrypted)
    }
}
