/*
 * Parses the first argument as a chat message and emits it; a non-object or unparsed payload emits
 * nothing.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.ApiClient
import org.json.JSONObject

/** Emits a received chat message. */
internal suspend fun SocketService.emitMessageReceived(args: Array<Any>) {
    val msg = args.firstOrNull()?.let { data ->
        (data as? JSONObject)?.let { ApiClient.parseChatMessage(it) }
    } ?: return
    _messageReceived.emit(msg)
}
