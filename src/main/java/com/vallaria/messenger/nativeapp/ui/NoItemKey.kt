package com.vallaria.messenger.nativeapp.ui

/** Default content type for every item: null. */
object NoItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        // Ignores the item, so every item shares the same null value.
        return null
    }
}
