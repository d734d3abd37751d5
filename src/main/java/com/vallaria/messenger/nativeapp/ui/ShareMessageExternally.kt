/*
 * Builds one share intent from a chat message and hands it to the system chooser. A single
 * attachment (image, file, voice note or non-emoji sticker) is exported through MediaOutboundShare
 * and gets its own share intent. An album exports each item and sends their FileProvider URIs
 * together in one ACTION_SEND_MULTIPLE. Anything else falls back to plain text from shareTextOf.
 * The intent is built on the calling dispatcher, and only the chooser launch moves to the main
 * thread.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.FileMeta
import com.vallaria.messenger.nativeapp.data.MediaOutboundShare
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the system share sheet for [message]: its media as files (decrypted for the chat, an album
 * as several files), else its text, a place as a geo: link, a contact as its name and id. Throws
 * when the media cannot be prepared.
 */
internal suspend fun shareMessageExternally(context: Context, message: ChatMessage, currentUserId: Int?) {
    // Media of this chat is keyed to the other party.
    val peerId = if (currentUserId != null && message.fromId == currentUserId) message.toId else message.fromId
    // A single attachment wins over the album branch, and an image is checked before file or
    // voice. An emoji sticker, or a sticker without an image URL, yields null and falls through.
    val single: FileMeta? = when {
        message.isImage -> message.imageMeta()
        message.isFile || message.isVoice -> message.fileMeta()
        message.isSticker && !message.isEmojiSticker ->
            message.stickerImageUrl()?.let { FileMeta(url = it, name = "sticker.png", mime = "image/png") }
        else -> null
    }
    val send = when {
        single != null -> MediaOutboundShare.shareIntent(
            context,
            MediaOutboundShare.exportShareFile(context, single, peerId, displayAttachmentName(single)),
        )
        // Items are exported in order, and one failed export aborts the whole share before any
        // chooser opens.
        message.isAlbum && message.albumItems().isNotEmpty() -> {
            val exported = message.albumItems().map {
                MediaOutboundShare.exportShareFile(context, it.asFileMeta(), peerId, it.name)
            }
            // The authority must match the FileProvider declared as the package name plus
            // ".fileprovider". An ArrayList is built because putParcelableArrayListExtra takes no
            // other list type.
            val uris = ArrayList<Uri>(exported.map {
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it.file)
            })
            Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = if (exported.all { it.mime.startsWith("image/") }) "image/*" else "*/*"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                // Without this grant the receiving app could not read the content URIs.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        else -> Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareTextOf(message))
        }
    }
    withContext(Dispatchers.Main) {
        // NEW_TASK lets the chooser start from a context that is not an Activity.
        context.startActivity(Intent.createChooser(send, "Share via").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Takes the first kind of content present: location, then contact, then sticker emoji, then the
 * body of a "text" message or else the preview text. A location at 48.1, 11.5 labelled "Home"
 * gives "Home" and "geo:48.1,11.5?q=48.1,11.5" on two lines; without a label only the link is
 * returned.
 */
private fun shareTextOf(message: ChatMessage): String {
    message.locationMeta()?.let { loc ->
        val link = "geo:${loc.lat},${loc.lng}?q=${loc.lat},${loc.lng}"
        return listOfNotNull(loc.label, link).joinToString("\n")
    }
    message.contactMeta()?.let { return "${it.displayName} (${it.yahooId})" }
    message.stickerEmoji()?.let { return it }
    return if (message.type == "text") message.body else message.previewText()
}
