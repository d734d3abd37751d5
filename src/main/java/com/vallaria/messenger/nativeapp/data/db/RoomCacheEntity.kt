/*
 * Defines the room_cache Room table: one row per integer room id, holding its name, privacy and
 * hidden flags, unread count, last preview and time, and member count.
 */
package com.vallaria.messenger.nativeapp.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "room_cache")
data class RoomCacheEntity(
    @PrimaryKey val id: Int,
    val name: String,
    val description: String? = null,
    val category: String? = null,
    val isPrivate: Boolean = false,
    val isHidden: Boolean = false,
    val unreadCount: Int = 0,
    val lastPreview: String? = null,
    val lastAt: String? = null,
    val memberCount: Int = 0,
    val isMember: Boolean = true
)
