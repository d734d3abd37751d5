/*
 * Resets session state after failed authentication, records the error text, then invokes the
 * optional onAuthFailed callback.
 */
package com.vallaria.messenger.nativeapp.socket

internal suspend fun SocketService.onAuthError(args: Array<Any?>) {
    _authenticated.value = false
    _authUserId.value = null
    clearContacts()
    _lastError.value = stringError(args) ?: "Auth failed"
    _statusLabel.value = "Signing in…"
    onAuthFailed?.invoke()
}
