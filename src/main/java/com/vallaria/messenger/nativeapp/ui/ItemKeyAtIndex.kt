package com.vallaria.messenger.nativeapp.ui

/** Key of the item at index [i], computed by [key]. */
class ItemKeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Standard lists throw IndexOutOfBoundsException for i outside 0 until items.size.
        return key(items[i])
    }
}
