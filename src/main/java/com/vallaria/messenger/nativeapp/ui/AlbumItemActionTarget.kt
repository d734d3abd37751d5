package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.AlbumItem

/** An album item picked by a long press, with its position in the album. */
data class AlbumItemActionTarget(
    val item: AlbumItem,
    val index: Int,
)
