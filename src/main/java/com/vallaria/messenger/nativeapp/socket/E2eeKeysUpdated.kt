/*
 * Emits the userId from the first socket argument on the key-update flow; a missing, zero or
 * negative id emits nothing.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

class E2eeKeysUpdated(
    private val args: Array<Any?>,
    private val service: SocketService
) {
    suspend operator fun invoke() {
        val obj = args.firstOrNull() as? JSONObject
        val uid = obj?.optInt("userId", 0) ?: 0
        if (uid > 0) service._e2eeKeysUpdated.emit(uid)
    }
}
