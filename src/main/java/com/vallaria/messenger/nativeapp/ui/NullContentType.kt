package com.vallaria.messenger.nativeapp.ui

/**
 * Returning null for every item places all rows under one shared content type.
 */
private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
