package com.vallaria.messenger.nativeapp.socket

/**
 * Emits Unit alone, and listeners refetch rooms themselves.
 */
internal class RoomsChangedEmitter3(private val service: SocketService) {
    suspend operator fun invoke() {
        service._roomsChanged.emit(Unit)
    }
}
