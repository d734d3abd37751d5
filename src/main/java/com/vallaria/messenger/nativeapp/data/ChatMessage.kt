/*
 * Models one chat message and works out from its raw type string and deleted flag what kind of
 * content it carries. Typed accessors then read the body, as JSON or plain text, into metadata for
 * stickers, albums, images, files, locations, contacts and call logs. Each accessor returns null
 * or an empty list when the type does not match or parsing fails. previewText runs these checks in
 * a fixed order to build a one-line summary.
 */
package com.vallaria.messenger.nativeapp.data

import org.json.JSONObject

/**
 * A single message inside a chat.
 *
 * The raw `type` selects how `body` is interpreted:
 *   - type="text"   → plain body
 *   - type="image"  → body carries the media metadata
 *   - type="file"   → same
 */
data class ChatMessage(
    val id: Int,
    val fromId: Int,
    val toId: Int,
    val body: String,
    val type: String = "text",
    val fromName: String? = null,
    val createdAt: String? = null,
    val deleted: Boolean = false,
    val replyQuote: ReplyQuote? = null,
    val replyToId: Int? = null,
    val reactions: List<MessageReaction> = emptyList(),
    val isEmoticon: Boolean = false,
    val deliveryStatus: String = "sent",
    val clientMessageId: String? = null,
) {
    val isImage: Boolean get() = type == "image" && !deleted
    val isFile: Boolean get() = type == "file" && !deleted
    val isVoice: Boolean get() = (type == "voice" || type == "audio") && !deleted
    val isAlbum: Boolean get() = type == "album" && !deleted
    val isLocation: Boolean get() = type == "location" && !deleted
    val isContact: Boolean get() = type == "contact" && !deleted
    /**
     * Call logs accept three type spellings, so any of them counts as a call log.
     */
    val isCallLog: Boolean get() = !deleted && (type == "call_log" || type == "call" || type == "callLog")
    val isBuzz: Boolean get() = !deleted && type == "buzz"
    /**
     * Unlike the other predicates, this is also true for type "deleted" when the deleted flag is
     * false.
     */
    val isDeleted: Boolean get() = deleted || type == "deleted"
    val isSticker: Boolean get() = type == "sticker" && !deleted

    /** Raw sticker payload — URL/path or emoji marker. */
    fun stickerRawUrl(): String? {
        if (!isSticker) return null
        return try {
            // A JSON body with a non-blank "url" wins. A plain body such as `emoji:smile` fails
            // JSON parsing and is returned trimmed by the catch branch.
            JSONObject(body).optString("url").takeIf { it.isNotBlank() }
                ?: body.trim().takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            body.trim().takeIf { it.isNotBlank() }
        }
    }

    /**
     * Each access re-parses the body through stickerRawUrl.
     */
    val isEmojiSticker: Boolean get() = stickerRawUrl()?.startsWith("emoji:") == true

    /** Emoji of an `emoji:` sticker, or null for any other sticker. */
    fun stickerEmoji(): String? {
        val raw = stickerRawUrl() ?: return null
        // A bare "emoji:" marker leaves a blank string, which yields null.
        val emoji = raw.takeIf { it.startsWith("emoji:") }?.removePrefix("emoji:")
        return emoji?.takeIf { it.isNotBlank() }
    }

    /** Resolved image URL for non-emoji stickers. */
    fun stickerImageUrl(base: String = ApiClient.BASE_URL): String? {
        val raw = stickerRawUrl() ?: return null
        // Emoji stickers have no image URL, so they never reach URL resolution.
        if (raw.startsWith("emoji:")) return null
        return MediaUrl.resolve(raw, base = base)
    }

    fun albumItems(): List<AlbumItem> {
        if (!isAlbum) return emptyList()
        return parseAlbumItems(body)
    }

    fun imageMeta(): FileMeta? {
        if (!isImage) return null
        return parseMediaMeta(body, defaultMime = "image/jpeg")
    }

    fun imageUrl(base: String = ApiClient.BASE_URL): String? {
        val meta = imageMeta() ?: return null
        return MediaUrl.resolve(meta.url, base = base)
    }

    fun fileMeta(): FileMeta? {
        if (!isFile && !isVoice) return null
        val meta = parseMediaMeta(body) ?: return null
        // A voice or audio type forces the voice flag on even when the parsed metadata lacks it.
        return meta.copy(voice = meta.voice || isVoice)
    }

    fun locationMeta(): LocationMeta? {
        if (!isLocation) return null
        return try {
            val json = JSONObject(body)
            // The label is kept only when present, non-null and non-blank. A missing lat or lng
            // makes getDouble throw, so the whole result becomes null.
            val label = if (json.has("label") && !json.isNull("label")) json.optString("label").takeIf { it.isNotBlank() } else null
            LocationMeta(
                lat = json.getDouble("lat"),
                lng = json.getDouble("lng"),
                label = label,
            )
        } catch (_: Exception) {
            null
        }
    }

    fun contactMeta(): SharedContactMeta? {
        if (!isContact) return null
        return try {
            val json = JSONObject(body)
            val id = when {
                // userId is preferred over id. When both are missing the id is 0, which the check
                // below rejects.
                json.has("userId") && !json.isNull("userId") -> json.optInt("userId")
                json.has("id") && !json.isNull("id") -> json.optInt("id")
                else -> 0
            }
            val yahooId = json.optString("yahooId").trim()
            // A contact needs a positive id and a non-blank yahooId. The display name falls back
            // to the yahooId.
            if (id <= 0 || yahooId.isBlank()) return null
            SharedContactMeta(
                id = id,
                yahooId = yahooId,
                displayName = json.optString("displayName").ifBlank { yahooId },
                avatarUrl = json.optString("avatarUrl").takeIf { it.isNotBlank() }
                    ?: json.optString("avatar").takeIf { it.isNotBlank() },
            )
        } catch (_: Exception) {
            null
        }
    }

    fun callLogMeta(): CallLogMeta? {
        if (!isCallLog) return null
        // An unparseable body still yields a default CallLogMeta, so a call log always has
        // metadata.
        return CallLogMeta.fromJsonBody(body) ?: CallLogMeta()
    }

    /** Short preview string for the message. */
    fun previewText(): String {
        // Deleted is checked first, so a deleted message of any type shows this text.
        if (isDeleted) return "Message deleted"
        if (isBuzz) return body.ifBlank { "Buzz!" }
        if (isCallLog) {
            val meta = callLogMeta()
            val media = if (meta?.isVideo == true) "Video" else "Voice"
            // The outcome is compared lowercased, and any unknown or missing outcome reads as
            // missed. For example, "ANSWERED" on a non-video call gives "📞 Voice call".
            return when (meta?.outcome?.lowercase()) {
                "answered" -> "📞 $media call"
                "cancelled" -> "📞 Cancelled $media call"
                "declined" -> "📞 Declined $media call"
                else -> "📞 Missed $media call"
            }
        }
        if (isImage) return "📷 Image"
        if (isSticker) return "🎨 Sticker"
        if (isAlbum) {
            val count = albumItems().size
            // An album with zero or one parsed item previews like a single image.
            return if (count > 1) "📷 Album ($count)" else "📷 Image"
        }
        // fileMeta also covers the file type, so a file whose metadata is audio previews as voice
        // before the video check runs.
        if (isVoice || fileMeta()?.isAudio == true) return "🎤 Voice"
        if (isFile && fileMeta()?.isVideo == true) return "🎥 Video"
        if (isFile) return "📎 ${fileMeta()?.name ?: "File"}"
        if (isLocation) return "📍 Location"
        if (isContact) return "👤 ${contactMeta()?.displayName ?: "Contact"}"
        // Bodies carrying the E2eeManager prefix are never shown raw.
        if (body.startsWith(E2eeManager.PREFIX)) return "رسالة جديدة / New message"
        // Text is cut to its first 80 characters, and a blank body falls back to the generic
        // label.
        return body.take(80).ifBlank { "رسالة جديدة / New message" }
    }

    companion object {
        /** Reads a socket payload with [ApiClient.parseChatMessage]; null for a null object. */
        fun from(o: JSONObject?): ChatMessage? = o?.let(ApiClient::parseChatMessage)
    }
}
