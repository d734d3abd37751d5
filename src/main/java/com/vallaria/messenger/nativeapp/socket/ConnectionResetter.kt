/*
 * Marks the socket disconnected and unauthenticated, clears the user id and shows a reconnecting
 * label.
 */
package com.vallaria.messenger.nativeapp.socket

internal suspend fun resetConnection(service: SocketService) {
    service._connected.value = false
    service._authenticated.value = false
    service._authUserId.value = null
    service._statusLabel.value = "Reconnecting…"
}
