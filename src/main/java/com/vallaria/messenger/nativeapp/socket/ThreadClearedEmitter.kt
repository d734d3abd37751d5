/*
 * Emits the id of the peer whose thread was cleared, skipping payloads with no usable peerId.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal suspend fun emitThreadCleared(service: SocketService, args: Array<Any>) {
    val payload = args.firstOrNull() as? JSONObject ?: return
    val peerId = with(service) { payload.optIntFlexible("peerId") } ?: return
    service._threadCleared.emit(peerId)
}
