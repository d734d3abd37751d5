/*
 * Turns a history payload into a contact id and parsed message list, emitting them as one pair.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/** Emits the message history received for a contact. */
internal suspend fun SocketService.emitMessageHistory(args: Array<Any>) {
    val data = args.firstOrNull() as? JSONObject ?: return
    val contactId = data.optIntFlexible("contactId") ?: return
    // A missing history array still emits, with an empty list.
    val arr = data.optJSONArray("history") ?: JSONArray()
    val messages = buildList {
        for (i in 0 until arr.length()) {
            // Entries that are not objects, or yield no parsed message, are skipped, so the list
            // can be shorter than the array.
            arr.optJSONObject(i)?.let { ApiClient.parseChatMessage(it) }?.let(::add)
        }
    }
    _messageHistory.emit(contactId to messages)
}
