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
    // If every argument is null, an empty object is sent, and the result still comes from the
    // reply.
    val body = JSONObject()
    if (notifyCalls != null) body.put("notifyCalls", notifyCalls)
    if (notifyMessages != null) body.put("notifyMessages", notifyMessages)
    if (showLastSeen != null) body.put("showLastSeen", showLastSeen)
    if (showOnlineStatus != null) body.put("showOnlineStatus", showOnlineStatus)
    if (showReadReceipts != null) body.put("showReadReceipts", showReadReceipts)
    if (photoVisibility != null) body.put("photoVisibility", photoVisibility)
    if (notificationSound != null) body.put("notificationSound", notificationSound)
    val json = client.requestJson("PATCH", "/api/settings", body, true)
    val s = json.getJSONObject("settings")
    // Missing booleans default to true. ifBlank also maps an empty or blank string to "everyone"
    // or "default", not only a missing key.
    return UserSettings(
        notifyCalls = s.optBoolean("notifyCalls", true),
        notifyMessages = s.optBoolean("notifyMessages", true),
        showLastSeen = s.optBoolean("showLastSeen", true),
        showOnlineStatus = s.optBoolean("showOnlineStatus", true),
        showReadReceipts = s.optBoolean("showReadReceipts", true),
        photoVisibility = s.optString("photoVisibility", "everyone").ifBlank { "everyone" },
        notificationSound = s.optString("notificationSound", "default").ifBlank { "default" },
    )
}
