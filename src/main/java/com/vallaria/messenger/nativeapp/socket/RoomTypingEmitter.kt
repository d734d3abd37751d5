/*
 * Emits a typing event for a room from the first socket argument; nothing is emitted unless both
 * room and sender ids resolve.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal class RoomTypingEmitter(private val args: Array<Any?>, private val service: SocketService) {
    suspend operator fun invoke() {
        val data = args.getOrNull(0) as? JSONObject ?: return
        // isTyping defaults to false when absent.
        SocketService.RoomTypingEvent(with(service) { data.optIntFlexible("roomId") } ?: return, with(service) { data.optIntFlexible("fromId") } ?: return, data.optString("fromName", "Someone"), data.optBoolean("isTyping", false)).also { service._roomTyping.emit(it) }
    }
}
