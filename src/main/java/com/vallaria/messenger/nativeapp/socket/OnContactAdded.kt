/*
 * Applies the payload's "groups" field, or "contacts" when absent, then emits a contact-added
 * signal.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal suspend fun SocketService.onContactAdded(args: Array<Any?>) {
    val obj = args.firstOrNull() as? JSONObject
    applyContacts(obj?.opt("groups") ?: obj?.opt("contacts"))
    _contactAddedEvent.emit(Unit)
}
