/*
 * Applies an edited chat message from a flow: it decrypts the message, swaps it into the in-memory
 * list by id, and persists it.
 */
package com.vallaria.messenger.nativeapp

import androidx.lifecycle.viewModelScope
import com.vallaria.messenger.nativeapp.data.ChatMessage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ChatMessageEditCollector(private val viewModel: AppViewModel) : FlowCollector<ChatMessage> {
            override suspend fun emit(message: ChatMessage) {
                // Falls back to the e2ee user id when no user is loaded.
                val decrypted = viewModel.e2ee.decryptMessage(message, viewModel._user.value?.id ?: viewModel.e2ee.myUserId)
                // A message that is not already in the list is not added; only the entry with a
                // matching id is replaced.
                viewModel._chatMessages.value = viewModel._chatMessages.value.map { if (it.id == decrypted.id) decrypted else it }
                viewModel.viewModelScope.launch { viewModel.persistLiveMessage(decrypted) }
            }
        }
