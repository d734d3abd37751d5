package com.vallaria.messenger.nativeapp.ui

class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * index must lie within items, else IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
