/*
 * Converts chat models to the Room cache entities and back, for contacts, direct messages, room
 * messages and room summaries. Both message mappers share the same two reaction helpers, which
 * store reactions as a JSON string column. Reply quotes are split into three nullable columns and
 * are rebuilt only when at least one column holds a value. Some data does not round-trip: direct
 * messages take their peerId from the caller, and a room's join status is reduced to a member
 * flag.
 */
package com.vallaria.messenger.nativeapp.data.db

import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.MessageReaction
import com.vallaria.messenger.nativeapp.data.ReplyQuote
import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.data.RoomSummary
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any flag that is not exactly true is stored as false. The group name defaults to "Friends" when
 * the caller gives none.
 */
fun ContactBuddy.toEntity(groupName: String = "Friends"): ContactEntity = ContactEntity(
    id = id,
    yahooId = yahooId,
    displayName = displayName,
    status = status,
    statusMessage = statusMessage,
    avatar = avatar,
    avatarUrl = avatarUrl,
    pinned = pinned == true,
    muted = muted == true,
    archived = archived == true,
    mutedUntil = mutedUntil,
    blocked = blocked == true,
    blockedByPeer = blockedByPeer == true,
    groupName = groupName,
    lastMessageAt = lastMessageAt,
)

/**
 * A contact reads back as archived if its flag is set or if its group is named "Archived" in any
 * letter case. For example, archived=false with groupName "archived" still yields true.
 */
fun ContactEntity.toBuddy(): ContactBuddy = ContactBuddy(
    id = id,
    yahooId = yahooId,
    displayName = displayName,
    status = status,
    statusMessage = statusMessage,
    avatar = avatar,
    avatarUrl = avatarUrl,
    pinned = pinned,
    muted = muted,
    archived = archived || groupName.equals("Archived", true),
    mutedUntil = mutedUntil,
    blocked = blocked,
    blockedByPeer = blockedByPeer,
    lastMessageAt = lastMessageAt,
)

/**
 * The caller supplies peerId, and MessageDao filters on that column. When there is no reply quote,
 * all three quote columns are null.
 */
fun ChatMessage.toEntity(peerId: Int): MessageEntity = MessageEntity(
    id = id,
    peerId = peerId,
    fromId = fromId,
    toId = toId,
    body = body,
    type = type,
    fromName = fromName,
    createdAt = createdAt,
    deleted = deleted,
    replyToId = replyToId,
    replyQuoteId = replyQuote?.id,
    replyQuoteFromName = replyQuote?.fromName,
    replyQuotePreview = replyQuote?.preview,
    reactionsJson = reactionsToJson(reactions),
    isEmoticon = isEmoticon,
    deliveryStatus = deliveryStatus,
)

fun MessageEntity.toChatMessage(): ChatMessage = ChatMessage(
    id = id,
    fromId = fromId,
    toId = toId,
    body = body,
    type = type,
    fromName = fromName,
    createdAt = createdAt,
    deleted = deleted,
    replyQuote = if (replyQuoteId == null && replyQuoteFromName == null && replyQuotePreview == null) {
        // All three quote columns being null means no quote was stored.
        null
    } else {
        // Any non-null column rebuilds a quote, and a missing id becomes 0. For example, a stored
        // preview with no id or name gives ReplyQuote(0, null, preview).
        ReplyQuote(
            id = replyQuoteId ?: 0,
            fromName = replyQuoteFromName,
            preview = replyQuotePreview,
        )
    },
    replyToId = replyToId,
    reactions = reactionsFromJson(reactionsJson),
    isEmoticon = isEmoticon,
    deliveryStatus = deliveryStatus,
)

/**
 * An empty list is stored as null rather than "[]", and reactionsFromJson reads null back as an
 * empty list.
 */
fun reactionsToJson(reactions: List<MessageReaction>): String? {
    if (reactions.isEmpty()) return null
    val arr = JSONArray()
    reactions.forEach { r ->
        arr.put(
            JSONObject()
                .put("emoji", r.emoji)
                .put("count", r.count)
                .put("userIds", JSONArray(r.userIds)),
        )
    }
    return arr.toString()
}

fun reactionsFromJson(json: String?): List<MessageReaction> {
    // A null, empty or whitespace-only column means no reactions.
    if (json.isNullOrBlank()) return emptyList()
    return try {
        val arr = JSONArray(json)
        buildList {
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, not treated as errors.
                val o = arr.optJSONObject(i) ?: continue
                // A reaction with a missing or blank emoji is dropped.
                val emoji = o.optString("emoji").takeIf { it.isNotBlank() } ?: continue
                val idsArr = o.optJSONArray("userIds")
                val ids = if (idsArr != null) {
                    buildList {
                        for (j in 0 until idsArr.length()) {
                            // User ids may be numbers or numeric strings, and anything else is
                            // ignored. For example, [3, "7", "x"] gives [3, 7].
                            when (val v = idsArr.opt(j)) {
                                is Number -> add(v.toInt())
                                is String -> v.toIntOrNull()?.let { add(it) }
                            }
                        }
                    }
                } else {
                    emptyList()
                }
                // If count is absent, it falls back to the number of ids, with a minimum of 1. For
                // example, ids [3, 7] give 2, and no ids give 1.
                add(MessageReaction(emoji, o.optInt("count", ids.size.coerceAtLeast(1)), ids))
            }
        }
    } catch (_: Exception) {
        // Malformed JSON yields an empty list instead of throwing.
        emptyList()
    }
}

/**
 * Room messages carry their own roomId, so no caller argument is needed. No emoticon flag or
 * delivery status is mapped.
 */
fun RoomMessage.toEntity(): RoomMessageEntity = RoomMessageEntity(
    id = id,
    roomId = roomId,
    fromId = fromId,
    fromYahooId = fromYahooId,
    fromName = fromName,
    body = body,
    type = type,
    createdAt = createdAt,
    deleted = deleted,
    replyToId = replyToId,
    replyQuoteId = replyQuote?.id,
    replyQuoteFromName = replyQuote?.fromName,
    replyQuotePreview = replyQuote?.preview,
    reactionsJson = reactionsToJson(reactions),
)

fun RoomMessageEntity.toRoomMessage(): RoomMessage = RoomMessage(
    id = id,
    roomId = roomId,
    fromId = fromId,
    fromYahooId = fromYahooId,
    fromName = fromName,
    body = body,
    type = type,
    createdAt = createdAt,
    deleted = deleted,
    replyToId = replyToId,
    replyQuote = if (replyQuoteId == null && replyQuoteFromName == null && replyQuotePreview == null) {
        null
    } else {
        ReplyQuote(
            id = replyQuoteId ?: 0,
            fromName = replyQuoteFromName,
            preview = replyQuotePreview,
        )
    },
    reactions = reactionsFromJson(reactionsJson),
)

/**
 * The cache keeps only a member flag. It is set if isMember is true or if the join status is
 * "member" in any letter case, and any other join status is lost.
 */
fun RoomSummary.toCacheEntity(): RoomCacheEntity = RoomCacheEntity(
    id = id,
    name = name,
    description = description,
    category = category,
    isPrivate = isPrivate,
    isHidden = isHidden,
    unreadCount = unreadCount,
    memberCount = memberCount,
    isMember = isMember || myJoinStatus.equals("member", true),
)

/**
 * A null description reads back as "" and a null category as "General".
 */
fun RoomCacheEntity.toSummary(): RoomSummary = RoomSummary(
    id = id,
    name = name,
    description = description ?: "",
    category = category ?: "General",
    // Join status is not cached; derive it from membership.
    myJoinStatus = if (isMember) "member" else null,
    isPrivate = isPrivate,
    isHidden = isHidden,
    memberCount = memberCount,
    isMember = isMember,
    unreadCount = unreadCount,
)
