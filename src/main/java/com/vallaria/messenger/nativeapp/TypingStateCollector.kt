/*
 * Sets the one-to-one peer typing flag from (sender id, typing) pairs, but only when the sender is
 * the chat that is currently open.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class TypingStateCollector(private val viewModel: AppViewModel) : FlowCollector<Pair<Int, Boolean>> {
            override suspend fun emit(state: Pair<Int, Boolean>) {
                val (senderId, typing) = state
                val activeChatId = viewModel.activeChatId
                if (activeChatId != null && senderId == activeChatId) {
                    viewModel._peerTyping.value = typing
                }
            }
        }
