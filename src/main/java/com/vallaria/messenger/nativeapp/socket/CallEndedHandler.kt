package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal class CallEndedHandler(
    private val service: SocketService,
    private val args: Array<Any?>,
) {
    fun invoke() {
        service._incomingCall.value = null
        val p = args.firstOrNull() as? JSONObject
        // An absent or JSON-null reason is passed on as "", not as the text "null" from optString.
        val reason = if (p != null && p.has("reason") && !p.isNull("reason")) {
            p.optString("reason")
        } else {
            null
        }
        service.onCallEnded?.invoke(reason ?: "")
    }
}
