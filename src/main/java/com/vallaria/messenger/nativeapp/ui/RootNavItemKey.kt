/*
 * Maps an index to a key by applying the key function to that item.
 */
package com.vallaria.messenger.nativeapp.ui

class RootNavItemKey(
  private val key: Function1<Any?, Any?>,
  private val items: List<*>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
