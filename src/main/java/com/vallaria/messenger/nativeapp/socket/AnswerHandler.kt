/*
 * Unpacks an answer event and forwards the sender id and answer object to the service's onAnswer
 * callback.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal class AnswerHandler(
    private val args: Array<Any?>,
    private val service: SocketService,
) {
    fun invoke() {
        // Malformed payloads are dropped silently.
        val p = args.firstOrNull() as? JSONObject ?: return
        val fromId = with(service) { p.optIntFlexible("fromId") } ?: return
        val answer = p.optJSONObject("answer") ?: return
        service.onAnswer?.invoke(fromId, answer)
    }
}
