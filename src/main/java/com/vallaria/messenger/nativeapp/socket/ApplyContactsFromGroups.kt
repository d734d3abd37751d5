/*
 * Forwards the payload's groups value, falling back to contacts, to applyContacts.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal fun SocketService.applyContactsFromGroups(args: Array<out Any?>) {
    val obj = args.firstOrNull() as? JSONObject
    applyContacts(obj?.opt("groups") ?: obj?.opt("contacts"))
}
