package com.vallaria.messenger.nativeapp.ui

/**
 * What the full-screen media viewer shows: the media of a chat and the page to open on. A null
 * state keeps the viewer closed.
 */
data class ChatMediaViewerState(
    val items: List<ChatMediaViewerItem>,
    val startIndex: Int,
) {
    /** An empty list has no page to show. */
    val isOpen: Boolean get() = items.isNotEmpty()
}

/**
 * Lazy-grid key of a viewer cell: the item id with its position, as a String so the key can be
 * saved in a Bundle. The position keeps keys apart when two cells share an id.
 */
internal fun ChatMediaViewerKey(index: Int, item: ChatMediaViewerItem): Any = "${item.id}#$index"
