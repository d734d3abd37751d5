/*
 * Album item action callback that discards the target it is given.
 */
package com.vallaria.messenger.nativeapp.ui

internal object MessageBubbleNoOpAlbumAction : (AlbumItemActionTarget) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: AlbumItemActionTarget) = Unit
}
