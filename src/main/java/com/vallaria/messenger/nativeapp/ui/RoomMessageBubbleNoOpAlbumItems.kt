/*
 * Singleton callback that ignores both the album item list and the integer.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.AlbumItem

internal data object RoomMessageBubbleNoOpAlbumItems :
    (List<AlbumItem>, Int) -> Unit by { _: List<AlbumItem>, _: Int -> }
