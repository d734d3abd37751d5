/*
 * Reacts to each true value by re-establishing socket state and refreshing app data through the
 * view model, and ignores false. The socket subscribe, join, presence and history calls run in
 * order before anything else. The gap sync, contacts refresh, upload limit fetch and encryption
 * setup are launched in viewModelScope, so emit returns without waiting for them.
 */
package com.vallaria.messenger.nativeapp

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ConnectionStateCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false value does nothing, so no state is cleared here.
        if (value) {
            viewModel.socket.emitSubscribeMemberRooms()
            viewModel.activeRoomId?.let { viewModel.socket.emitJoinRoom(it) }
            // Presence and history are sent only while a chat id is set.
            viewModel.activeChatId?.let { cid ->
                viewModel.socket.emitPresence(true, cid)
                viewModel.socket.emitGetHistory(cid)
            }
            viewModel.registerFcmToken()
            viewModel.flushPendingMessages()
            viewModel.viewModelScope.launch { viewModel.gapSyncAfterAuth() }
            viewModel.applyPendingNotificationDeepLink()
            viewModel.viewModelScope.launch { viewModel.refreshContactsFromApi() }
            viewModel.viewModelScope.launch {
                try {
                    // A failure is swallowed, and the result is not used in this collector.
                    viewModel.api.fetchUploadLimit()
                } catch (_: Exception) {
                }
            }
            viewModel.refreshStickerPacks()
            // Encryption setup runs only once a user with an id is loaded, and its errors are
            // ignored.
            viewModel._user.value?.id?.let { uid ->
                viewModel.viewModelScope.launch {
                    try { viewModel.e2ee.ensureReady(uid) } catch (_: Exception) {}
                }
            }
        }
    }
}
