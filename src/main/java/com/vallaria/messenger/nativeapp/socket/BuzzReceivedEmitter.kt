/*
 * Turns a buzz socket payload into a BuzzEvent and emits it, silently dropping payloads that lack
 * a JSON object or a sender id.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.BuzzEvent
import org.json.JSONObject

internal suspend fun emitBuzzReceived(service: SocketService, args: Array<Any>) {
    val payload = args.firstOrNull() as? JSONObject ?: return
    // optIntFlexible is a SocketService member extension, so it needs service as receiver via
    // with.
    val fromId = with(service) { payload.optIntFlexible("fromId") } ?: return
    val fromName = payload.optString("fromName", "Someone")
    // Without a server id, build one from the sender and the creation time (or now)
    val buzzId = payload.optString("buzzId").ifBlank {
        "buzz-$fromId-${payload.optString("createdAt").ifBlank { System.currentTimeMillis().toString() }}"
    }
    // A blank or missing createdAt becomes null, not an empty string.
    val createdAt = payload.optString("createdAt").takeIf { it.isNotBlank() }
    service._buzzReceived.emit(
        BuzzEvent(
            fromId = fromId,
            fromName = fromName,
            buzzId = buzzId,
            createdAt = createdAt,
        ),
    )
}
