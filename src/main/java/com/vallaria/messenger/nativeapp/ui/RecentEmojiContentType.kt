/*
 * Turns a grid index into a content type by applying contentType to the emoji at that index.
 */
package com.vallaria.messenger.nativeapp.ui

private class RecentEmojiContentType(
    private val contentType: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
