/*
 * Stores the first argument's text as the last socket error, defaulting to "Socket error".
 */
package com.vallaria.messenger.nativeapp.socket

internal class SocketErrorHandler(
    private val service: SocketService,
    private val args: Array<Any?>,
) {
    fun invoke() {
        service._lastError.value = args.firstOrNull()?.toString() ?: "Socket error"
    }
}
