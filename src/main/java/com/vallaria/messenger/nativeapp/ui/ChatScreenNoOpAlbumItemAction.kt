/*
 * A callback that accepts an AlbumItem, ignores it, and has no effect.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.AlbumItem

val ChatScreenNoOpAlbumItemAction: (AlbumItem) -> Unit = {}
