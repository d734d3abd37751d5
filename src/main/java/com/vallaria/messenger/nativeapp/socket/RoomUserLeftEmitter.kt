/*
 * Emits a (roomId, kicked) pair on the service's _roomUserLeft flow from a user-left socket event.
 */
package com.vallaria.messenger.nativeapp.socket

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RoomUserLeftEmitter(
    private val args: Array<Any?>,
    private val service: SocketService
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
val obj = args.firstOrNull() as? JSONObject ?: return
            val roomId = with(service) { obj.optIntFlexible("roomId") } ?: return
            // kicked defaults to false when absent, so plain leaves and kicks both arrive on this
            // flow.
            service._roomUserLeft.emit(roomId to obj.optBoolean("kicked", false))
        }
}
