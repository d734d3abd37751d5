/*
 * Tells the ringing callback which user is being rung, passing 0 when the payload or toId is
 * missing.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal suspend fun notifyCallRinging(service: SocketService, args: Array<Any>) {
    val payload = args.firstOrNull() as? JSONObject
    val toId = payload?.let { with(service) { it.optIntFlexible("toId") } } ?: 0
    service.onCallRinging?.invoke(toId)
}
