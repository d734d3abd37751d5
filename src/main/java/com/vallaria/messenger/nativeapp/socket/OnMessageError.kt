/*
 * Forwards the event's error text, or a generic fallback, to messageError.
 */
package com.vallaria.messenger.nativeapp.socket

internal suspend fun SocketService.onMessageError(args: Array<Any?>) {
    val message = stringError(args) ?: "Message error"
    _messageError.emit(message)
}
