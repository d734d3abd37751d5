/*
 * Adapts a per-item content type function to lookup by list index.
 */
package com.vallaria.messenger.nativeapp.ui

private class ViewerContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
