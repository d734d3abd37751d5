/*
 * Passes the first socket argument's contacts value to applyContacts, falling back to groups; a
 * missing or non-object argument passes null.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

class ApplyContactsContactsFirst(
    private val args: Array<Any?>,
    private val service: SocketService
) {
    suspend operator fun invoke() {
        val payload = (args.firstOrNull() as? JSONObject)?.let { o ->
            o.opt("contacts") ?: o.opt("groups")
        }
        service.applyContacts(payload)
    }
}
