/*
 * Unpacks a remote ICE candidate event and forwards the sender id and candidate object to the
 * onIce callback.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal class IceHandler(
    private val args: Array<Any?>,
    private val service: SocketService,
) {
    fun invoke() {
        // Malformed events are dropped.
        val p = args.firstOrNull() as? JSONObject ?: return
        val fromId = with(service) { p.optIntFlexible("fromId") } ?: return
        val candidate = p.optJSONObject("candidate") ?: return
        service.onIce?.invoke(fromId, candidate)
    }
}
