/*
 * Handles a socket event asking for E2EE wraps by reading room and user ids from the first
 * argument and emitting them together as a RoomE2eeNeedsWrapsEvent.
 */
package com.vallaria.messenger.nativeapp.socket

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RoomE2eeNeedsWrapsEmitter(
    private val args: Array<Any?>,
    private val service: SocketService
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
val obj = args.firstOrNull() as? JSONObject ?: return
            val roomId = with(service) { obj.optIntFlexible("roomId") } ?: return
            // Both ids are required, so if either is absent nothing is emitted.
            val userId = with(service) { obj.optIntFlexible("userId") } ?: return
            service._roomE2eeNeedsWraps.emit(SocketService.RoomE2eeNeedsWrapsEvent(roomId, userId))
        }
}
