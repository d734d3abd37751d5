package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * Same ascending id order as MergeMessageIdAscending.
 */
private class MergeMessageIdAscendingCopy2 : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.id, b.id)
}
