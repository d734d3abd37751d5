/*
 * Sends one shared draft to each chosen contact, then clears the pending share and shows a count
 * banner.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ChatMediaDraft
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.SharedContentDraft

internal suspend fun AppViewModel.sendSharedContentToRecipients(
    targets: List<ContactBuddy>,
    payload: SharedContentDraft,
) {
    for (buddy in targets) {
        // When media exists, the text goes only as each item's caption, not as its own message.
        if (payload.media.isNotEmpty()) {
            val merged: List<ChatMediaDraft> = payload.media.map { it.copy(caption = payload.combinedText) }
            sendChatMediaDraftsToRecipient(buddy, merged)
        } else if (payload.combinedText.isNotBlank()) {
            val ct = e2ee.encryptText(payload.combinedText, buddy.id)
            socket.emitSendMessage(buddy.id, ct, "text")
        }
    }
    _pendingSharedContent.value = null
    // 1 target gives "Shared to 1 chat"; 3 give "Shared to 3 chats".
    _profileBanner.value =
        "Shared to ${targets.size} chat${if (targets.size == 1) "" else "s"}"
}
