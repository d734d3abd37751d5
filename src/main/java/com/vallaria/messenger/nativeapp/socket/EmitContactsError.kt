/*
 * Emits stringError's text on _contactError, or a fixed fallback when it yields null.
 */
package com.vallaria.messenger.nativeapp.socket

internal suspend fun SocketService.emitContactsError(args: Array<out Any?>) {
    _contactError.emit(stringError(args) ?: "Failed to update contacts")
}
