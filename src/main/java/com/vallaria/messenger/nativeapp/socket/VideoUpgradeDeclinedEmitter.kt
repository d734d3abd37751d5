/*
 * Signals a declined video upgrade by emitting Unit, with no payload.
 */
package com.vallaria.messenger.nativeapp.socket

internal suspend fun SocketService.emitVideoUpgradeDeclined() {
    _videoUpgradeDeclined.emit(Unit)
}
