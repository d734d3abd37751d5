package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal class CallBusyHandler(
    private val args: Array<Any?>,
    private val service: SocketService,
) {
    fun invoke() {
        val p = args.firstOrNull() as? JSONObject
        // An absent or JSON-null reason becomes "" rather than the text "null". Unlike the ended
        // handler, this leaves the incoming call state untouched.
        val reason = if (p != null && p.has("reason") && !p.isNull("reason")) {
            p.optString("reason")
        } else {
            null
        }
        service.onCallBusy?.invoke(reason ?: "")
    }
}
