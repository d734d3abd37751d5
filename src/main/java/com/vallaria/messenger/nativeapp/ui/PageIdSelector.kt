package com.vallaria.messenger.nativeapp.ui

/** Key for a page: the item's id. */
internal object PageIdSelector : (Int, ChatMediaViewerItem) -> Any {
    /**
     * The index is ignored, so page state follows each item's id, and ids must be unique.
     */
    override fun invoke(
        index: Int,
        item: ChatMediaViewerItem,
    ): Any = item.id
}
