package com.vallaria.messenger.nativeapp.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * upsertMeta writes the metadata fields above unreadCount. On an existing row it leaves
 * unreadCount and the last-message fields alone, and ContactDao has separate updaters for those.
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val id: Int,
    val yahooId: String,
    val displayName: String,
    val status: String? = null,
    val statusMessage: String? = null,
    val avatar: String? = null,
    val avatarUrl: String? = null,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val archived: Boolean = false,
    val mutedUntil: String? = null,
    val blocked: Boolean = false,
    val blockedByPeer: Boolean = false,
    val groupName: String = "Friends",

    val unreadCount: Int = 0,
    val lastPreview: String? = null,
    /**
     * Human-readable timestamp of the last message. May be null for a
     * row that hasn't seen a message yet.
     */
    val lastMessageAt: String? = null,
    /**
     * Numeric ordering key for the recent-conversations sort, kept
     * separate from [lastMessageAt]. 0L on any row that's never seen a
     * message.
     */
    val lastMessageSeq: Long = 0L,
)
