/*
 * Maps a list index to key(items[i]), so index-based list items get keys taken from the contact at
 * that position.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class ChatScreenItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<ContactBuddy>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
