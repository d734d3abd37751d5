/*
 * Applies a partial update of the user's settings through one PATCH and returns the full settings
 * parsed from the response's "settings" object.
 */
package com.vallaria.messenger.nativeapp.data

import org.json.JSONObject

/** Null arguments are left out of the request body. */
internal suspend fun updateSettings(
    client: ApiClient,
    notifyCalls: Boolean?,
    notifyMessages: Boolean?,
    showLastSeen: Boolean?,
    showOnlineStatus: Boolean?,
    showReadReceipts: Boolean?,
    photoVisibility: String?,
    notificationSound: String?,
): UserSettings {
    // When every argument is null an empty "{}" body is still sent; any non-null value goes in as
    // is, so false and empty strings are sent too.
    val body = JSONObject()
    if (notifyCalls != null) body.put("notifyCalls", notifyCalls)
    if (notifyMessages != null) body.put("notifyMessages", notifyMessages)
    if (showLastSeen != null) body.put("showLastSeen", showLastSeen)
    if (showOnlineStatus != null) body.put("showOnlineStatus", showOnlineStatus)
    if (showReadReceipts != null) body.put("showReadReceipts", showReadReceipts)
    if (photoVisibility != null) body.put("photoVisibility", photoVisibility)
    if (notificationSound != null) body.put("notificationSound", notificationSound)
    val json = client.requestJson("PATCH", "/api/settings", body, true)
    return ApiClient.parseSettings(json.getJSONObject("settings"))
}
