/*
 * Updates a room's call-invite settings with a partial PATCH, sending only the non-null flags, and
 * returns the prefs the server reports back.
 */
package com.vallaria.messenger.nativeapp.data

import org.json.JSONObject

internal suspend fun updateRoomCallInvitePrefs(
    client: ApiClient,
    roomId: Int,
    callInvitesEnabled: Boolean?,
    callInvitesSilent: Boolean?,
): RoomCallInvitePrefs {
    val body = JSONObject()
    if (callInvitesEnabled != null) body.put("callInvitesEnabled", callInvitesEnabled)
    if (callInvitesSilent != null) body.put("callInvitesSilent", callInvitesSilent)
    val json = client.requestJson("PATCH", "/api/rooms/$roomId/call-prefs", body, true)
    val p = json.getJSONObject("prefs")
    // Missing fields fall back to enabled and not silent.
    return RoomCallInvitePrefs(
        callInvitesEnabled = p.optBoolean("callInvitesEnabled", true),
        callInvitesSilent = p.optBoolean("callInvitesSilent", false),
    )
}
