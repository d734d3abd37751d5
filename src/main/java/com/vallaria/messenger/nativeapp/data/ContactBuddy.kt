/*
 * Holds one contact's profile and presence fields and derives display values from them: avatar
 * URL, block state, an online check, a presence color and a presence label. Status checks
 * lowercase the status first, so "Away" and "away" give the same result.
 */
package com.vallaria.messenger.nativeapp.data

import java.util.Locale

data class ContactBuddy(
    val id: Int,
    val yahooId: String,
    val displayName: String,
    val status: String? = null,
    val statusMessage: String? = null,
    val avatar: String? = null,
    val avatarUrl: String? = null,
    val pinned: Boolean? = null,
    val muted: Boolean? = null,
    val archived: Boolean? = null,
    val mutedUntil: String? = null,
    val blocked: Boolean? = null,
    val blockedByPeer: Boolean? = null,
    val lastSeenAt: String? = null,
    val lastMessageAt: String? = null,
    val lastMessagePreview: String? = null,
) {
    /**
     * False when userId is null, so an unknown current user matches no contact.
     */
    fun isSelf(userId: Int?): Boolean = userId != null && id == userId

    /**
     * Uses avatarUrl first and falls back to avatar, then resolves it against base.
     */
    fun resolvedAvatarUrl(base: String = ApiClient.BASE_URL): String? =
        MediaUrl.resolve(avatarUrl ?: avatar, base = base)

    fun isBlockedEitherWay(): Boolean = blocked == true || blockedByPeer == true

    /**
     * A null status is not in the set, so it counts as offline, while "away" or "lunch" count as
     * online.
     */
    fun isOnline(): Boolean =
        status?.lowercase() in setOf("online", "available", "away", "busy", "phone", "lunch")

    /** Presence color as ARGB: green, amber, red or gray depending on status. */
    val presenceColorArgb: Long
        get() = when (status?.lowercase()) {
            "online", "available" -> 0xFF4CAF50
            "away", "lunch" -> 0xFFFFC107
            "busy", "phone" -> 0xFFE53935
            else -> 0xFF9E9E9E
        }

    /** Last-seen for offline/invisible, otherwise the custom status message or a status label. */
    val presenceLabel: String
        get() {
            val s = status?.lowercase() ?: "offline"

            if (s == "offline" || s == "invisible") {
                return formatLastSeenLabel(lastSeenAt) ?: "Offline"
            }

            // Blank messages are skipped, so "  " falls through to the status label.
            val custom = statusMessage?.takeIf { it.isNotBlank() }
            if (custom != null) return custom

            // An unlisted status such as "dnd" comes back with only its first letter uppercased,
            // as "Dnd".
            return when (s) {
                "online", "available" -> "Available"
                "away" -> "Away"
                "busy" -> "Busy"
                "phone" -> "On Phone"
                "lunch" -> "Out to Lunch"
                else -> status?.replaceFirstChar { c -> c.uppercase() } ?: "Offline"
            }
        }
}
