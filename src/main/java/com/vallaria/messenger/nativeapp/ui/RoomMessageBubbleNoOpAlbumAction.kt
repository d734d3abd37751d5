/*
 * Singleton callback that ignores the album item target it is given.
 */
package com.vallaria.messenger.nativeapp.ui

internal data object RoomMessageBubbleNoOpAlbumAction :
    (AlbumItemActionTarget) -> Unit by { _: AlbumItemActionTarget -> }
