/*
 * Adapts a per-item key function to lookup by list index.
 */
package com.vallaria.messenger.nativeapp.ui

private class ViewerItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
