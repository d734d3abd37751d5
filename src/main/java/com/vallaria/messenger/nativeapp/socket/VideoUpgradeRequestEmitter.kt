/*
 * Checks an incoming video-upgrade request and emits it as a VideoUpgradeRequest; non-object
 * payloads and those lacking a callId or sender are dropped.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

/** Forwards an incoming in-call video-upgrade request. */
internal suspend fun SocketService.emitVideoUpgradeRequest(args: Array<Any>) {
    val data = args.firstOrNull() as? JSONObject ?: return
    val callId = data.optString("callId", "")
    if (callId.isBlank()) return
    // Unlike the accepted handler, a missing fromUserId drops the request instead of defaulting to
    // 0.
    val fromUserId = data.optIntFlexible("fromUserId") ?: return
    // A missing recipient defaults to 0, and a missing name becomes "Caller".
    val toUserId = data.optIntFlexible("toUserId") ?: 0
    _videoUpgradeRequest.emit(
        SocketService.VideoUpgradeRequest(
            callId = callId,
            fromUserId = fromUserId,
            toUserId = toUserId,
            fromName = data.optString("fromName", "Caller"),
            fromYahooId = data.optString("fromYahooId", ""),
        ),
    )
}
