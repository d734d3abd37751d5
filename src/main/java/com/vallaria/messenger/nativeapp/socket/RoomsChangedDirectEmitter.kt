/*
 * Signals a rooms-list change on the service's shared flow, with no payload.
 */
package com.vallaria.messenger.nativeapp.socket

internal class RoomsChangedDirectEmitter(private val service: SocketService) {
    suspend operator fun invoke() {
        service._roomsChanged.emit(Unit)
    }
}
