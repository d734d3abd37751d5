/*
 * Passes the first socket argument's groups value to applyContacts, falling back to contacts; a
 * missing or non-object argument passes null.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

class ApplyContactsGroupsFirst(
    private val args: Array<Any?>,
    private val service: SocketService
) {
    suspend operator fun invoke() {
        val payload = (args.firstOrNull() as? JSONObject)?.let { o ->
            o.opt("groups") ?: o.opt("contacts")
        }
        service.applyContacts(payload)
    }
}
