/*
 * Emits the room id from a user-joined socket event on the service's _roomUserJoined flow; a
 * non-JSONObject first argument or a missing roomId emits nothing.
 */
package com.vallaria.messenger.nativeapp.socket

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RoomUserJoinedEmitter(
    private val args: Array<Any?>,
    private val service: SocketService
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
val obj = args.firstOrNull() as? JSONObject ?: return
            val roomId = with(service) { obj.optIntFlexible("roomId") } ?: return
            service._roomUserJoined.emit(roomId)
        }
}
