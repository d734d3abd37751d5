/*
 * Models one room member and derives online presence and an avatar address from its fields.
 */
package com.vallaria.messenger.nativeapp.data

import org.json.JSONObject

data class RoomMember(
    val id: Int,
    val yahooId: String,
    val displayName: String,
    val status: String? = null,
    val statusMessage: String? = null,
    val avatar: String? = null,
    val avatarUrl: String? = null,
    val role: String = "member",
    val isOwner: Boolean = false
) {
    /**
     * A null status returns false before lowercasing, and matching ignores case, so "Away" counts
     * as online while any unlisted status counts as offline.
     */
    val isOnline: Boolean
        get() = when ((status ?: return false).lowercase()) {
            "online", "available", "away", "busy", "phone", "lunch" -> true
            else -> false
        }

    /**
     * Uses avatarUrl when set, otherwise avatar, and resolves it against base through
     * MediaUrl.resolve.
     */
    fun resolvedAvatarUrl(base: String = ApiClient.BASE_URL): String? =
        MediaUrl.resolve(avatarUrl ?: avatar, base = base)

    companion object {
        /** Reads a socket payload with [ApiClient.parseRoomMember]; null for a null object. */
        fun from(o: JSONObject?): RoomMember? = o?.let(ApiClient::parseRoomMember)
    }
}
