/*
 * Callback for an album item list and an index that ignores both, with the suppressions silencing
 * unused-parameter warnings.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.AlbumItem

internal object MessageBubbleNoOpAlbumItems : (List<AlbumItem>, Int) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") items: List<AlbumItem>, @Suppress("UNUSED_PARAMETER") index: Int) = Unit
}
