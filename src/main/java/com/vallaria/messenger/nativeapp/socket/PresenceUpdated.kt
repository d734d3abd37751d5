/*
 * Reads a presence update from the first socket argument and passes the user id, status, status
 * message and last-seen time to applyPresence; the event is dropped when optIntFlexible yields no
 * userId.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

class PresenceUpdated(
    private val args: Array<Any?>,
    private val service: SocketService
) {
    suspend operator fun invoke() {
        val obj = args.firstOrNull() as? JSONObject ?: return
        val userId = with(service) { obj.optIntFlexible("userId") } ?: return
        val status = obj.optString("status", "offline")
        val statusMessage = obj.optString("statusMessage", "")
        // A blank value or the literal string "null" counts as no last-seen time.
        val lastSeenAt = if (obj.has("lastSeenAt") && !obj.isNull("lastSeenAt")) {
            obj.optString("lastSeenAt").takeIf { it.isNotBlank() && it != "null" }
        } else {
            null
        }
        service.applyPresence(userId, status, statusMessage, lastSeenAt)
    }
}
