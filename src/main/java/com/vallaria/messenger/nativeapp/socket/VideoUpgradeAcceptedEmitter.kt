/*
 * Emits the call id and sender of an accepted video upgrade; non-object payloads are ignored.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal suspend fun SocketService.emitVideoUpgradeAccepted(args: Array<Any>) {
    val data = args.firstOrNull() as? JSONObject ?: return
    val callId = data.optString("callId", "")
    // An absent callId reads as empty, so it drops the event too.
    if (callId.isBlank()) return
    // A missing sender is sent as 0 rather than dropping the event.
    val fromUserId = data.optIntFlexible("fromUserId") ?: 0
    _videoUpgradeAccepted.emit(Pair(callId, fromUserId))
}
