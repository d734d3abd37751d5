/*
 * Clears the pending incoming call before notifying the onCallRejected listener, if set.
 */
package com.vallaria.messenger.nativeapp.socket

internal class CallRejectedHandler(
    private val service: SocketService,
) {
    fun invoke() {
        service._incomingCall.value = null
        service.onCallRejected?.invoke()
    }
}
