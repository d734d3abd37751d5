/*
 * Returns null for every item, so all items share a single content type.
 */
package com.vallaria.messenger.nativeapp.ui

object ChatScreenNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
