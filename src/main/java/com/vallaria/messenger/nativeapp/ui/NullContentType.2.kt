package com.vallaria.messenger.nativeapp.ui

/**
 * Every item gets the same null type, so all rows share one reuse pool.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
