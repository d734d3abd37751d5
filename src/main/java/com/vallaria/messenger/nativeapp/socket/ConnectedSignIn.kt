/*
 * On connect, marks the service connected, shows a signing-in label, then sends authentication.
 */
package com.vallaria.messenger.nativeapp.socket

class ConnectedSignIn(
    private val service: SocketService
) {
    suspend operator fun invoke() {
        service._connected.value = true
        service._statusLabel.value = "Signing in…"
        service.emitAuthenticate()
    }
}
