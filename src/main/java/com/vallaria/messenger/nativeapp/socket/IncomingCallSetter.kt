/*
 * Stores an incoming call built from a socket payload, ignoring payloads without a JSON object or
 * sender id.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.IncomingCallInfo
import org.json.JSONObject

internal suspend fun setIncomingCall(service: SocketService, args: Array<Any>) {
    val payload = args.firstOrNull() as? JSONObject ?: return
    val fromId = with(service) { payload.optIntFlexible("fromId") } ?: return
    // Writing value replaces any call already held here.
    service._incomingCall.value = IncomingCallInfo(
        fromId = fromId,
        fromYahooId = payload.optString("fromYahooId", ""),
        fromName = payload.optString("fromName", "Caller"),
        callType = CallKind.from(payload.optString("callType")),
    )
}
