/*
 * Maps an index to its item's content type through the given function.
 */
package com.vallaria.messenger.nativeapp.ui

class ShareItemContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<*>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
