package com.vallaria.messenger.nativeapp.ui

private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Result may be null; an out-of-range index throws from the list access.
     */
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
