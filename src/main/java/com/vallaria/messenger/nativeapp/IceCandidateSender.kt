package com.vallaria.messenger.nativeapp

import org.json.JSONObject

/** Sends ICE candidates to the current call peer over the socket; dropped when there is no peer. */
internal class IceCandidateSender(
    private val model: AppViewModel,
) : (JSONObject) -> Unit {
    override fun invoke(cand: JSONObject) {
        // Candidates with no peer set are dropped, not queued.
        val to = model.webrtc.peerId ?: return
        model.socket.emitIce(to, cand)
    }
}
