/*
 * Unpacks an offer event and passes the sender id and offer object to the onOffer callback.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal class OfferHandler(
    private val args: Array<Any?>,
    private val service: SocketService,
) {
    fun invoke() {
        // Incomplete payloads are ignored.
        val p = args.firstOrNull() as? JSONObject ?: return
        val fromId = with(service) { p.optIntFlexible("fromId") } ?: return
        val offer = p.optJSONObject("offer") ?: return
        service.onOffer?.invoke(fromId, offer)
    }
}
