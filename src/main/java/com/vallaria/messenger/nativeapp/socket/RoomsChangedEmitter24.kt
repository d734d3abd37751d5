package com.vallaria.messenger.nativeapp.socket

/**
 * Emits a bare Unit signal, so listeners must reload room data.
 */
internal class RoomsChangedEmitter24(private val service: SocketService) {
    suspend operator fun invoke() {
        service._roomsChanged.emit(Unit)
    }
}
