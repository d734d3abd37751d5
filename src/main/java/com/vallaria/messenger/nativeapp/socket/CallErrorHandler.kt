/*
 * Reports a call error to onCallError, using "Call error" when stringError yields null.
 */
package com.vallaria.messenger.nativeapp.socket

internal class CallErrorHandler(
    private val service: SocketService,
    private val args: Array<Any?>,
) {
    fun invoke() {
        service.onCallError?.invoke(service.stringError(args) ?: "Call error")
    }
}
