package com.vallaria.messenger.nativeapp.ui

private class AltItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Same lookup as ItemKeyLookup; an out-of-range index throws from the list access.
     */
    override fun invoke(i: Int): Any = key.invoke(items[i])
}
