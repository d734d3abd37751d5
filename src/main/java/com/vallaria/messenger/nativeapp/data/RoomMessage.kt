/*
 * Models a chat room message and works out its display kind and media from the type string and the
 * body. Each isX flag checks the type and excludes deleted messages. The sticker, image, file and
 * album helpers parse the body only when their flag holds, and resolve urls against a base that
 * defaults to ApiClient.BASE_URL. previewText turns the message into one summary line.
 */
package com.vallaria.messenger.nativeapp.data

import org.json.JSONObject

data class RoomMessage(
    val id: Int,
    val roomId: Int,
    val fromId: Int,
    val fromYahooId: String? = null,
    val fromName: String? = null,
    val body: String,
    val type: String = "text",
    val createdAt: String? = null,
    val deleted: Boolean = false,
    val replyToId: Int? = null,
    val replyQuote: ReplyQuote? = null,
    val reactions: List<MessageReaction> = emptyList(),
    val clientMessageId: String? = null,
) {
    val isDeleted: Boolean get() = deleted || type == "deleted"
    val isImage: Boolean get() = type == "image" && !isDeleted
    val isFile: Boolean get() = (type == "file" || type == "voice") && !isDeleted
    /**
     * True for type "voice", or for a "file" whose parsed metadata carries the voice flag.
     */
    val isVoice: Boolean get() = !isDeleted && (type == "voice" || (fileMeta()?.voice == true))
    val isAlbum: Boolean get() = type == "album" && !isDeleted
    val isSticker: Boolean get() = type == "sticker" && !isDeleted

    // Sticker bodies are either JSON with a "url" field or the raw url/emoji reference itself.
    fun stickerRawUrl(): String? {
        if (!isSticker) return null
        // A non-JSON body makes JSONObject throw, so the trimmed raw body is used. A JSON body
        // with a blank url also falls back to the whole body text.
        return runCatching {
            val json = JSONObject(body)
            json.optString("url").takeIf { it.isNotBlank() }
        }.getOrNull() ?: body.trim().takeIf { it.isNotBlank() }
    }

    val isEmojiSticker: Boolean
        get() = stickerRawUrl()?.startsWith("emoji:") == true

    fun stickerEmoji(): String? =
        stickerRawUrl()?.takeIf { it.startsWith("emoji:") }?.removePrefix("emoji:")?.takeIf { it.isNotBlank() }

    fun stickerImageUrl(base: String = ApiClient.BASE_URL): String? {
        val raw = stickerRawUrl() ?: return null
        // Emoji stickers have no image url. For example, "emoji:🔥" yields null here and "🔥" from
        // stickerEmoji.
        if (raw.startsWith("emoji:")) return null
        return MediaUrl.resolve(raw, base = base)
    }

    fun albumItems(): List<AlbumItem> = if (isAlbum) parseAlbumItems(body) else emptyList()

    fun isFromCurrentUser(myUserId: Int?, myYahooId: String? = null): Boolean {
        // A matching numeric id wins. Otherwise the trimmed Yahoo ids are compared ignoring case,
        // and a blank id on either side gives false.
        if (myUserId != null && fromId == myUserId) return true
        val me = myYahooId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val sender = fromYahooId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        return sender.equals(me, ignoreCase = true)
    }

    fun imageMeta(): FileMeta? {
        if (!isImage) return null
        return parseMediaMeta(body, "image/jpeg")
    }

    fun imageUrl(base: String = ApiClient.BASE_URL): String? {
        val meta = imageMeta() ?: return null
        return MediaUrl.resolve(meta.url, base = base)
    }

    fun fileMeta(): FileMeta? {
        if (!isFile && type != "voice") return null
        val meta = parseMediaMeta(body) ?: return null
        // Type "voice" forces the voice flag, so callers need to check only meta.voice.
        return if (meta.voice || type == "voice") meta.copy(voice = true) else meta
    }

    fun previewText(): String {
        // Order matters: deleted comes first, and voice comes before the generic file cases so
        // voice files get the microphone label.
        return when {
            isDeleted -> "Message deleted"
            isImage -> "📷 Photo"
            isSticker -> "🎨 Sticker"
            isAlbum -> {
                val count = albumItems().size
                if (count > 1) "📷 Album ($count)" else "📷 Photo"
            }
            isVoice -> "🎤 Voice message"
            isFile && fileMeta()?.isVideo == true -> "🎥 Video"
            isFile -> "📎 ${fileMeta()?.name ?: "File"}"
            // Encrypted bodies are not shown in the preview.
            body.startsWith(E2eeManager.PREFIX) -> "رسالة جديدة / New message"
            else -> body.take(120).ifBlank { "رسالة جديدة / New message" }
        }
    }

    companion object {
        /** Reads a socket payload with [ApiClient.parseRoomMessage]; null for a null object. */
        fun from(o: JSONObject?): RoomMessage? = o?.let(ApiClient::parseRoomMessage)
    }
}
