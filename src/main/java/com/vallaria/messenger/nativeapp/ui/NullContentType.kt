package com.vallaria.messenger.nativeapp.ui

/**
 * Returning null for every item places all rows under one shared content type.
 * Every item gets the same null type, so all rows share one reuse pool.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
