/*
 * Reads a rekey event's room id and key version and emits them as a RoomE2eeRekeyEvent on the
 * service's _roomE2eeRekey flow.
 */
package com.vallaria.messenger.nativeapp.socket

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RoomE2eeRekeyEmitter(
    private val args: Array<Any?>,
    private val service: SocketService
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
val obj = args.firstOrNull() as? JSONObject ?: return
            val roomId = with(service) { obj.optIntFlexible("roomId") } ?: return
            // A missing roomId drops the event, but a missing key version does not; it falls back
            // to 1.
            val keyVersion = with(service) { obj.optIntFlexible("keyVersion") } ?: 1
            service._roomE2eeRekey.emit(SocketService.RoomE2eeRekeyEvent(roomId, keyVersion))
        }
}
