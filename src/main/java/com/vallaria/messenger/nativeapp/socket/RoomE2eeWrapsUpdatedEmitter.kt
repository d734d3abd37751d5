/*
 * Emits the room id of a wraps-updated socket event on _roomE2eeWrapsUpdated, ignoring payloads
 * without a JSONObject first argument or a readable roomId.
 */
package com.vallaria.messenger.nativeapp.socket

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RoomE2eeWrapsUpdatedEmitter(
    private val args: Array<Any?>,
    private val service: SocketService
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
val obj = args.firstOrNull() as? JSONObject ?: return
            val roomId = with(service) { obj.optIntFlexible("roomId") } ?: return
            service._roomE2eeWrapsUpdated.emit(roomId)
        }
}
