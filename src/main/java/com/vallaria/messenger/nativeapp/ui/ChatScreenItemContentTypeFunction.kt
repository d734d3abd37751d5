/*
 * Adapts a per-item contentType function to an index-based one by looking up items[i]. An index
 * outside the list throws.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class ChatScreenItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<ContactBuddy>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
