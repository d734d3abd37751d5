/*
 * Handles a room-deleted socket event by emitting the payload's room id on the service's
 * _roomDeleted flow.
 */
package com.vallaria.messenger.nativeapp.socket

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RoomDeletedEmitter(
    private val args: Array<Any?>,
    private val service: SocketService
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
val obj = args.firstOrNull() as? JSONObject ?: return
            // optIntFlexible is a SocketService member extension, hence with(service); a missing
            // id drops the event.
            val roomId = with(service) { obj.optIntFlexible("roomId") } ?: return
            service._roomDeleted.emit(roomId)
        }
}
