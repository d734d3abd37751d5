/*
 * Turns a grid index into an item key by applying the wrapped key function to the item at that
 * index.
 */
package com.vallaria.messenger.nativeapp.ui

class ChatWallpaperPickerKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any =
        key.invoke(items[index])
}
