package com.vallaria.messenger.nativeapp

/** Sends the local WebRTC offer to the call peer; hangs up on failure. */
internal suspend fun AppViewModel.sendLocalOffer() {
    val offer = try {
        webrtc.createOffer()
    } catch (e: Exception) {
        _errorMessage.value = e.message
        hangupLocal(true)
        return
    }
    try {
        // With no peer id nothing is sent, yet the pending flag is still cleared.
        webrtc.peerId?.let { socket.emitOffer(it, offer) }
        outgoingOfferPending = false
    } catch (e: Exception) {
        _errorMessage.value = e.message
        hangupLocal(true)
    }
}
