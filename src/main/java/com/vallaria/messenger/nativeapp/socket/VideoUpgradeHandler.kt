/*
 * Publishes the call id of a video upgrade request to the service's pending-upgrade stream.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal class VideoUpgradeHandler(
    private val args: Array<Any?>,
    private val service: SocketService,
) {
    suspend fun invoke() {
        val p = args.firstOrNull() as? JSONObject ?: return
        // A missing or blank callId drops the event.
        val callId = p.optString("callId", "").takeIf { it.isNotBlank() } ?: return
        service._videoUpgradePending.emit(callId)
    }
}
