/*
 * Gives every item a null content type, whatever the item is.
 */
package com.vallaria.messenger.nativeapp.ui

object ShareNullContentType : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
