package com.vallaria.messenger.nativeapp.ui

private object NoViewerContentType : (Any?) -> Nothing? {
    /**
     * Always null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
