/*
 * Holds the caller's numeric id, string ids, name and call kind; all required.
 */
package com.vallaria.messenger.nativeapp.data

data class IncomingCallInfo(
    val fromId: Int,
    val fromYahooId: String,
    val fromName: String,
    val callType: CallKind,
)
