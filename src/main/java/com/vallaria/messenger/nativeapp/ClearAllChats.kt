package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ContactBuddy

/** Clear history for every peer in [buddies] (server, cache, pending, socket). */
internal suspend fun clearAllChats(buddies: List<ContactBuddy>, model: AppViewModel) {
    for (buddy in buddies) {
        try { model.api.clearChatThread(buddy.id) } catch (_: Exception) {}
        model.messageDao.clearForPeer(buddy.id)
        model.pendingMessageDao.clearForPeer(buddy.id)
        model.contactDao.resetLastMessage(buddy.id)
        model.contactDao.clearUnread(buddy.id)
        model.socket.emitClearThread(buddy.id)
    }
    if (model._openChat.value != null) model._chatMessages.value = emptyList()
    model._chatSettingsNotice.value = "All chats cleared"
}
