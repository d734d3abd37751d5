/*
 * Emits a message id with its parsed reactions, dropping events whose payload or messageId is
 * missing.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.ApiClient
import org.json.JSONObject

internal suspend fun SocketService.onMessageReaction(args: Array<Any?>) {
    val obj = args.firstOrNull() as? JSONObject ?: return
    val messageId = obj.optIntFlexible("messageId") ?: return
    // A missing reactions array reaches parseReactions as null.
    val reactions = ApiClient.parseReactions(obj.optJSONArray("reactions"))
    _messageReaction.emit(messageId to reactions)
}
