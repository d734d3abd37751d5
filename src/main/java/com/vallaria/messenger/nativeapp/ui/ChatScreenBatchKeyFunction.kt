package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class ChatScreenBatchKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<ContactBuddy>,
) : (Int) -> Any? {
    /**
     * Same lookup as ChatScreenItemKeyFunction; i must be within items.
     */
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
