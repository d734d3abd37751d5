/*
 * Turns stored messages into call-log entries, keeping only messages that carry call metadata and
 * whose other party is a known contact; each entry records that peer and whether the current user
 * sent the message.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.CallLogItem
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.db.ContactEntity
import com.vallaria.messenger.nativeapp.data.db.MessageEntity
import com.vallaria.messenger.nativeapp.data.db.toBuddy
import com.vallaria.messenger.nativeapp.data.db.toChatMessage

internal fun callLogItems(
    messages: List<MessageEntity>,
    contacts: List<ContactEntity>,
    user: YoyoUser?,
): List<CallLogItem> {
    val contactsById = contacts.associateBy { it.id }
    val myId = user?.id
    return messages.mapNotNull { entity ->
        val msg = entity.toChatMessage()
        // Messages without call metadata are skipped.
        val meta = msg.callLogMeta() ?: return@mapNotNull null
        // The peer is the other party: the recipient when the current user sent the message,
        // otherwise the sender.
        val peerId = if (msg.fromId == myId) msg.toId else msg.fromId
        // Messages whose peer is not in the contact list are dropped rather than shown with an
        // unknown peer.
        val peer = contactsById[peerId]?.toBuddy() ?: return@mapNotNull null
        CallLogItem(
            messageId = msg.id,
            peer = peer,
            mine = msg.fromId == myId,
            myUserId = myId,
            meta = meta,
            createdAt = msg.createdAt,
        )
    }
}
