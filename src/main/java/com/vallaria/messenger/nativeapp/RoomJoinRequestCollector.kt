/*
 * Builds one text per join request event. It sets that text as the error message only while the
 * app is in the foreground, and posts a notification in every case.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.push.YoyoNotificationHelper
import com.vallaria.messenger.nativeapp.socket.SocketService

import kotlinx.coroutines.flow.FlowCollector

internal class RoomJoinRequestCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<SocketService.RoomJoinRequestEvent> {
    override suspend fun emit(event: SocketService.RoomJoinRequestEvent) {
        val body = "${event.fromName} requested to join ${event.roomName}"
        if (viewModel.appInForeground) {
            viewModel._errorMessage.value = body
        }
        YoyoNotificationHelper.showMessage(
            viewModel.getApplication(),
            event.fromId.takeIf { it > 0 } ?: event.roomId,
            "Join request",
            body,
            event.requestId,
            event.roomId,
        )
    }
}
