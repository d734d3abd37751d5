/*
 * Forwards the payload's contacts value, falling back to groups, to applyContacts.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal fun SocketService.applyContactsFromContacts(args: Array<out Any?>) {
    val obj = args.firstOrNull() as? JSONObject
    applyContacts(obj?.opt("contacts") ?: obj?.opt("groups"))
}
