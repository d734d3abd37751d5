/*
 * Holds one queued outgoing message per row. Scope 'dm' targets peerId and scope 'room' targets
 * roomId, and status starts as 'pending'.
 */
package com.vallaria.messenger.nativeapp.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Сообщение в очереди отправки (оффлайн или ожидание подтверждения сервера).
 */
@Entity(
    tableName = "pending_messages",
    indices = [Index(value = ["clientMessageId"], unique = true), Index(value = ["scope", "roomId", "createdAt"])],
)
/**
 * localId 0 lets Room assign the key on insert. createdAt defaults to the construction time in
 * epoch milliseconds. SQLite unique indexes allow repeated nulls, so many rows may lack a
 * clientMessageId.
 */
data class PendingMessageEntity(
    @PrimaryKey(autoGenerate = true)
    val localId: Long = 0L,
    val peerId: Int = 0,
    val body: String,
    val type: String = "text",
    val replyToId: Int? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** Локальный файл вложения */
    val filePath: String? = null,
    val filename: String? = null,
    val mime: String? = null,
    val clientMessageId: String? = null,
    val scope: String = "dm",
    val roomId: Int? = null,
    val status: String = "pending",
)
