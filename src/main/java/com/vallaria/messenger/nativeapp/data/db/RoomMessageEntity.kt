/*
 * Maps one cached chat message to a room_messages row keyed by message id. Indexes on roomId and
 * on (roomId, id) serve the DAO's per-room, id-ordered queries. Reactions are held as a single
 * JSON string.
 */
package com.vallaria.messenger.nativeapp.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "room_messages",
    indices = [Index("roomId"), Index(value = ["roomId", "id"], unique = false)]
)
data class RoomMessageEntity(
    @PrimaryKey val id: Int,
    val roomId: Int,
    val fromId: Int,
    val fromYahooId: String? = null,
    val fromName: String? = null,
    val body: String,
    val type: String = "text",
    val createdAt: String? = null,
    val deleted: Boolean = false,
    val replyToId: Int? = null,
    val replyQuoteId: Int? = null,
    val replyQuoteFromName: String? = null,
    val replyQuotePreview: String? = null,
    val reactionsJson: String? = null
)
