/*
 * Sends a partial PATCH of one contact's prefs with only the non-null flags, and returns the
 * contact groups parsed from "contacts".
 */
package com.vallaria.messenger.nativeapp.data

import org.json.JSONObject

internal suspend fun setContactPrefs(
    client: ApiClient,
    contactId: Int,
    pinned: Boolean?,
    muted: Boolean?,
    archived: Boolean?,
    mutedUntil: String?,
    clearMutedUntil: Boolean,
): Map<String, List<ContactBuddy>> {
    val body = JSONObject()
    if (pinned != null) body.put("pinned", pinned)
    if (muted != null) body.put("muted", muted)
    if (archived != null) body.put("archived", archived)
    // Unmuting or an explicit clear resets the timed mute
    val resetTimed = clearMutedUntil || (muted == false)
    // In that case any passed mutedUntil is ignored; otherwise it is sent as given, or left out
    // when null, e.g. muted=true with a time sends that time.
    if (resetTimed) {
        body.put("mutedUntil", JSONObject.NULL)
    } else if (mutedUntil != null) {
        body.put("mutedUntil", mutedUntil)
    }
    val json = client.requestJson("PATCH", "/api/contacts/$contactId/prefs", body, true)
    return ApiClient.parseContactGroups(json.opt("contacts"))
}
