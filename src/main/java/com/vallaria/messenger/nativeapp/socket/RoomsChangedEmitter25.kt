package com.vallaria.messenger.nativeapp.socket

/**
 * Carries no payload, only notifying listeners that rooms changed.
 */
internal class RoomsChangedEmitter25(private val service: SocketService) {
    suspend operator fun invoke() {
        service._roomsChanged.emit(Unit)
    }
}
