/*
 * Returns the content type for a grid index by passing the item at that index to the wrapped
 * function.
 */
package com.vallaria.messenger.nativeapp.ui

class ChatWallpaperPickerContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
