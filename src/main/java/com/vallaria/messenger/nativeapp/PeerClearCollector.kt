/*
 * Clears a peer's conversation: it empties the on-screen list if that peer is open, then wipes the
 * stored and pending messages and resets the contact's last-message preview.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class PeerClearCollector(private val viewModel: AppViewModel) : FlowCollector<Int> {
            override suspend fun emit(peerId: Int) {
                val activeChatId = viewModel.activeChatId
                if (activeChatId != null && peerId == activeChatId) {
                    viewModel._chatMessages.value = emptyList()
                }
                viewModel.messageDao.clearForPeer(peerId)
                viewModel.pendingMessageDao.clearForPeer(peerId)
                viewModel.contactDao.resetLastMessage(peerId)
            }
        }
