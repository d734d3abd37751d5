package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ContactBuddy

/** Clear history for every peer in [buddies] (server, cache, pending, socket). */
internal suspend fun clearAllChats(buddies: List<ContactBuddy>, model: AppViewModel) {
    for (buddy in buddies) {
        // A failed server clear ends here, before the local history goes, and shows as the notice.
        model.api.clearChatThread(buddy.id)
        model.messageDao.clearForPeer(buddy.id)
        model.pendingMessageDao.clearForPeer(buddy.id)
        model.contactDao.resetLastMessage(buddy.id)
        model.contactDao.clearUnread(buddy.id)
        model.socket.emitClearThread(buddy.id)
    }
    if (model._openChat.value != null) model._chatMessages.value = emptyList()
    model._chatSettingsNotice.value = "All chats cleared"
}
