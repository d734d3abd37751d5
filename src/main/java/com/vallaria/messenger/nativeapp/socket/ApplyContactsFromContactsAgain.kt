package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal fun SocketService.applyContactsFromContactsAgain(args: Array<out Any?>) {
    val obj = args.firstOrNull() as? JSONObject
    // Same key order as applyContactsFromContacts: contacts first, then groups.
    applyContacts(obj?.opt("contacts") ?: obj?.opt("groups"))
}
