/*
 * Emits Unit on _roomsChanged as a bare signal; it takes no event payload, so nothing is read or
 * checked.
 */
package com.vallaria.messenger.nativeapp.socket

import kotlinx.coroutines.CoroutineScope

internal class RoomsChangedEmitter(
    private val service: SocketService
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
service._roomsChanged.emit(Unit)
        }
}
