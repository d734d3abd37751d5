/*
 * One call-log entry: message id, peer, whether it was mine, metadata, and time.
 */
package com.vallaria.messenger.nativeapp.data

data class CallLogItem(
    val messageId: Int,
    val peer: ContactBuddy,
    val mine: Boolean,
    val myUserId: Int?,
    val meta: CallLogMeta,
    val createdAt: String?,
)
