/*
 * Marks the socket authenticated once a reply confirms the session, reading the user id from a
 * nested user object or a top-level userId, then announces presence and requests contacts and
 * rooms.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal fun SocketService.handleAuthResult(args: Array<Any>) {
    val data = args.firstOrNull() as? JSONObject
    val authedId = data?.optJSONObject("user")?.optIntFlexible("id")
        ?: data?.optIntFlexible("userId")
    val expected = expectedUserId
    // Only two known, different ids reject the session; a missing id on either side counts as
    // success.
    if (expected != null && authedId != null && expected != authedId) {
        _lastError.value = "Session mismatch — sign in again"
        clearContacts()
        _authenticated.value = false
        return
    }
    _authenticated.value = true
    // With no id in the reply, the expected id is kept: expected 7 and no id gives 7.
    _authUserId.value = authedId ?: expected
    authRetryCount = 0
    authTimeoutJob?.cancel()
    _statusLabel.value = ""
    _lastError.value = null
    emitPresence(visible = true)
    data?.opt("contacts")?.let { applyContacts(it) }
    requestContacts()
    emitGetRooms()
}
