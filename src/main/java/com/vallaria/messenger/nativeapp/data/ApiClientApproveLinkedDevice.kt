/*
 * Posts a QR token and device label to approve a link session, ignoring the response body.
 */
package com.vallaria.messenger.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.approveLinkedDevice(
    qrToken: String,
    currentDeviceLabel: String,
    displayName: String?,
    sessionId: String,
) {
    withContext(Dispatchers.IO) {
        val body =
            JSONObject()
                .put("qrToken", qrToken)
                .put("currentDeviceLabel", currentDeviceLabel)
        // Null or blank names are omitted; others are trimmed and cut to 80 characters.
        val dn = displayName?.trim().orEmpty()
        if (dn.isNotEmpty()) {
            body.put("displayName", dn.take(80))
        }
        requestJson("POST", "/api/devices/link-sessions/$sessionId/approve", body, true)
    }
}
