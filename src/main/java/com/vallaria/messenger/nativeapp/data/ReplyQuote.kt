/*
 * Holds a quoted message's id, with optional sender name and preview text.
 */
package com.vallaria.messenger.nativeapp.data

data class ReplyQuote(val id: Int, val fromName: String?, val preview: String?)
