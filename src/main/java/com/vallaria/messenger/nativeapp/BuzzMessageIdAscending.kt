package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * Ascending by id; equal ids compare as zero.
 */
internal class BuzzMessageIdAscending : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.id, b.id)
}
