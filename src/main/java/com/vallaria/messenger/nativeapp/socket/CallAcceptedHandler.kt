/*
 * Clears the pending incoming call before notifying the onCallAccepted listener.
 */
package com.vallaria.messenger.nativeapp.socket

internal class CallAcceptedHandler(
    private val service: SocketService,
) {
    fun invoke() {
        service._incomingCall.value = null
        service.onCallAccepted?.invoke()
    }
}
