/*
 * Maps an index to its item's key through the given function.
 */
package com.vallaria.messenger.nativeapp.ui

class ShareItemKey(
  private val key: Function1<Any?, Any?>,
  private val items: List<*>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
