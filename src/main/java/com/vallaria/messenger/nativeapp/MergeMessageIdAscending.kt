/*
 * Orders chat messages by id with the lowest first, for use in ascending sorts.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class MergeMessageIdAscending : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.id, b.id)
}
