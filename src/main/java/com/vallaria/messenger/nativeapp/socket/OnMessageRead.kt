/*
 * Emits read message ids paired with the peer id, ignoring a non-object payload, a missing peerId
 * or an empty id list.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal suspend fun SocketService.onMessageRead(args: Array<Any?>) {
    val obj = args.firstOrNull() as? JSONObject ?: return
    val peerId = obj.optIntFlexible("peerId") ?: return
    val ids = parseIdList(obj.opt("messageIds"))
    if (ids.isEmpty()) return
    _messageRead.emit(ids to peerId)
}
