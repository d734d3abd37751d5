/*
 * Waits on awaitVideoUpgradeIfNeeded, applies the remote WebRTC answer, refreshes remote video,
 * and reports any exception's message as an error.
 */
package com.vallaria.messenger.nativeapp

import org.json.JSONObject

internal suspend fun AppViewModel.handleIncomingAnswer(answer: JSONObject) {
    try {
        awaitVideoUpgradeIfNeeded()
        webrtc.handleAnswer(answer)
        webrtc.refreshRemoteVideoFromReceivers()
    } catch (e: Exception) {
        _errorMessage.value = e.message
    }
}
