/*
 * Emits a (roomId, reason) pair on the service's _roomKicked flow from a kicked socket event.
 */
package com.vallaria.messenger.nativeapp.socket

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RoomKickedEmitter(
    private val args: Array<Any?>,
    private val service: SocketService
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
val obj = args.firstOrNull() as? JSONObject ?: return
            val roomId = with(service) { obj.optIntFlexible("roomId") } ?: return
            // A payload without a reason key is reported with the reason "removed".
            service._roomKicked.emit(roomId to obj.optString("reason", "removed"))
        }
}
