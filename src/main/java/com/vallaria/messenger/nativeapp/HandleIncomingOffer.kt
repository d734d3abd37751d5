package com.vallaria.messenger.nativeapp

import org.json.JSONObject

internal suspend fun AppViewModel.handleIncomingOffer(fromUserId: Int, offer: JSONObject) {
    try {
        // Keep the offer for later until the callee is ready, unless it comes from the current peer.
        if (!isCalleeReady && webrtc.peerId != fromUserId) {
            pendingRemoteOffer = fromUserId to offer
            return
        }
        awaitVideoUpgradeIfNeeded()
        // An existing peer is kept; the answer still goes to the sender.
        if (webrtc.peerId == null) webrtc.peerId = fromUserId
        val answer = webrtc.handleOffer(offer)
        socket.emitAnswer(fromUserId, answer)
        webrtc.refreshRemoteVideoFromReceivers()
    } catch (e: Exception) {
        // Failures here only report the message; the call is not hung up.
        _errorMessage.value = e.message
    }
}
