/*
 * Maps a grid index to the key computed from the emoji at that position.
 */
package com.vallaria.messenger.nativeapp.ui

private class RecentEmojiKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
