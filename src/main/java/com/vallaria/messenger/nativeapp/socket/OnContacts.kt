/*
 * Hands the first socket argument, possibly null, straight to applyContacts.
 */
package com.vallaria.messenger.nativeapp.socket

internal suspend fun SocketService.onContacts(args: Array<Any?>) {
    applyContacts(args.firstOrNull())
}
