/*
 * Turns a per-item key function into an index-to-key lookup over items.
 */
package com.vallaria.messenger.nativeapp.ui

internal class ItemKeyAdapter<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
