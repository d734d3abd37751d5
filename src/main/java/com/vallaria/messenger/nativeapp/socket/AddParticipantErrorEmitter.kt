/*
 * Pushes the server's error text, or a fallback message, to add-participant error listeners.
 */
package com.vallaria.messenger.nativeapp.socket

internal suspend fun emitAddParticipantError(service: SocketService, args: Array<Any>) {
    val message = service.stringError(args) ?: "Could not add participant"
    service._callAddParticipantError.emit(message)
}
