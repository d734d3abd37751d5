package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class ChatScreenBatchContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<ContactBuddy>,
) : (Int) -> Any? {
    /**
     * Looks up items[i] and hands that element to contentType.
     */
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
