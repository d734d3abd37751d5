/*
 * Room call invite settings: invites are on and not silent by default.
 */
package com.vallaria.messenger.nativeapp.data

data class RoomCallInvitePrefs(
    val callInvitesEnabled: Boolean = true,
    val callInvitesSilent: Boolean = false,
)
