package com.vallaria.messenger.nativeapp.ui

private object NullContentTypeFunction : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for every item, null included.
     */
    override fun invoke(item: Any?): Nothing? = null
}
