/*
 * Maintains the group-room typing label from typing events. Events for other rooms or from the
 * current user are ignored, typers are tracked by id in roomTypingNames, and the label is rebuilt
 * from the current names after each change.
 */
package com.vallaria.messenger.nativeapp

import androidx.lifecycle.viewModelScope
import com.vallaria.messenger.nativeapp.socket.SocketService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class RoomTypingCollector(private val viewModel: AppViewModel) : FlowCollector<SocketService.RoomTypingEvent> {
            override suspend fun emit(evt: SocketService.RoomTypingEvent) {
                if (evt.roomId != viewModel.activeRoomId) return
                if (evt.fromId == viewModel._user.value?.id) return
                if (evt.isTyping) {
                    viewModel.roomTypingNames[evt.fromId] = evt.fromName
                } else {
                    viewModel.roomTypingNames.remove(evt.fromId)
                }
                viewModel._roomTypingLabel.value = viewModel.formatRoomTypingLabel(viewModel.roomTypingNames.values.toList())
                // Each event cancels the pending timeout, and a new 4-second one starts only while
                // someone is still typing, so the label empties 4 seconds after the last event.
                viewModel.roomTypingClearJob?.cancel()
                if (viewModel.roomTypingNames.isNotEmpty()) {
                    // Clear the label if no further typing update arrives in time
                    viewModel.roomTypingClearJob = viewModel.viewModelScope.launch {
                        delay(4000)
                        viewModel.roomTypingNames.clear()
                        viewModel._roomTypingLabel.value = null
                    }
                }
            }
        }
