/*
 * Emits a message id paired with its parsed reactions, ignoring payloads without a readable
 * messageId.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.ApiClient
import org.json.JSONObject

internal suspend fun SocketService.onRoomMessageReaction(args: Array<out Any?>) {
    val obj = args.firstOrNull() as? JSONObject ?: return
    val messageId = obj.optIntFlexible("messageId") ?: return
    // A missing reactions array reaches parseReactions as null.
    val reactions = ApiClient.parseReactions(obj.optJSONArray("reactions"))
    _roomMessageReaction.emit(messageId to reactions)
}
