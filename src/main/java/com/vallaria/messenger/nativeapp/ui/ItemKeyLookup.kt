package com.vallaria.messenger.nativeapp.ui

private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException; no range check is made.
     */
    override fun invoke(i: Int): Any = key.invoke(items[i])
}
