/*
 * Sends each ICE candidate over the socket to the current WebRTC peer, and drops it when no peer
 * is set.
 */
package com.vallaria.messenger.nativeapp

import org.json.JSONObject

internal class IncomingIceForwarder(private val model: AppViewModel) : (JSONObject) -> Unit {
    override fun invoke(cand: JSONObject) {
        model.webrtc.peerId?.let { model.socket.emitIce(it, cand) }
    }
}
