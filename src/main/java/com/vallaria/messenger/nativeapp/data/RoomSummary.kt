package com.vallaria.messenger.nativeapp.data

import org.json.JSONObject

/**
 * Every field but id and name has a default, so a summary can be built from those two alone.
 * joinPending is true only for the exact lowercase string "pending".
 */
data class RoomSummary(
    val id: Int,
    val name: String,
    val description: String = "",
    val category: String = "General",
    val createdBy: Int = 0,
    val createdAt: String? = null,
    val isPrivate: Boolean = false,
    val maxUsers: Int = 1000000,
    val memberCount: Int = 0,
    val iconUrl: String? = null,
    val isHidden: Boolean = false,
    val isMember: Boolean = false,
    val isOwner: Boolean = false,
    val myRole: String? = null,
    val isAdmin: Boolean = false,
    /**
     * The current user's join-request state for this room; "pending" while a
     * request awaits a decision.
     */
    val myJoinStatus: String? = null,
    /**
     * Number of unread messages in this room for the current user.
     */
    val unreadCount: Int = 0,
) {
    /**
     * Convenience accessor for callers that want a Boolean instead of the raw string.
     */
    val joinPending: Boolean
        get() = myJoinStatus == "pending"

    companion object {
        /** Reads a socket payload with [ApiClient.parseRoomSummary]; null for a null object. */
        fun from(o: JSONObject?): RoomSummary? = o?.let(ApiClient::parseRoomSummary)
    }
}
