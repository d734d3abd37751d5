/*
 * Passes a remote ICE candidate's JSON to webrtc; exceptions propagate to the caller.
 */
package com.vallaria.messenger.nativeapp

import org.json.JSONObject

internal suspend fun AppViewModel.handleRemoteCandidate(candidate: JSONObject) {
    webrtc.handleRemoteIce(candidate)
}
