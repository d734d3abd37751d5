/*
 * Adapts a per-item content-type function to the index-based form lazy lists expect.
 */
package com.vallaria.messenger.nativeapp.ui

internal class ItemContentTypeAdapter<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
