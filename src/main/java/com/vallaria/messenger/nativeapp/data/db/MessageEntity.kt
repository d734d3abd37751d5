package com.vallaria.messenger.nativeapp.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Одна строка [peerId]=peer_id DM, [peerId]=-room_id для чата комнаты.
 * Дедупликация по [id].
 */
@Entity(
  tableName = "message_cache",
  indices = [
    Index(value = ["peerId", "createdAt"]),
    Index(value = ["fromId", "peerId", "createdAt"]),
    Index(value = ["peerId", "id"])
  ]
)
/**
 * Room chats store peerId as the negated room id, so DM peer 5 and room 5 become 5 and -5 and
 * never share a conversation. Repeated copies of one message collapse on id.
 */
data class MessageEntity(
  @PrimaryKey val id: Int,
  /** Для DM: другой пользователь. Для комнаты: -(room_id), чтобы не пересекалось с PK id */
  val peerId: Int,
  val fromId: Int,
  val toId: Int,
  val body: String,
  val type: String,
  val fromName: String? = null,
  /** ISO8601 или пусто */
  val createdAt: String? = null,
  val deleted: Boolean = false,
  val replyToId: Int? = null,
  /** Плашка цитирования в bubble */
  val replyQuoteId: Int? = null,
  val replyQuoteFromName: String? = null,
  val replyQuotePreview: String? = null,
  val reactionsJson: String? = null,
  val isEmoticon: Boolean = false,
  /** Статус доставки, по умолчанию sent */
  val deliveryStatus: String = "sent"
)
