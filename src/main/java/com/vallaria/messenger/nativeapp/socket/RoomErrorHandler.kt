/*
 * Converts a room error socket event into a RoomErrorEvent and emits it on _roomError, even when
 * the payload is missing.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.RoomErrorEvent
import org.json.JSONObject

internal suspend fun SocketService.handleRoomError(args: Array<out Any?>) {
    val payload = args.firstOrNull() as? JSONObject
    val roomId = payload?.optIntFlexible("roomId")
    // A null, absent or blank error falls back to "Room error", and roomId may stay null.
    val error = payload?.takeIf { it.has("error") && !it.isNull("error") }
        ?.optString("error")
        ?.takeIf { it.isNotBlank() }
        ?: "Room error"
    val needsApproval = payload?.optBoolean("needsApproval", false) ?: false
    _roomError.emit(RoomErrorEvent(roomId, error, needsApproval))
}
