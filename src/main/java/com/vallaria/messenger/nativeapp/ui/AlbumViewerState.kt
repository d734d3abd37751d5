package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.AlbumItem

/** State of the album viewer: the open album items and the index to start at. */
interface AlbumViewerState {
    val albumItems: List<AlbumItem>

    val startIndex: Int

    val isOpen: Boolean

    /**
     * startIndex is expected to be a valid index into items.
     */
    fun open(items: List<AlbumItem>, startIndex: Int)

    fun dismiss()
}
