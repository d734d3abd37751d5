package com.vallaria.messenger.nativeapp.ui

/**
 * Shared no-op callback; the album item action target is ignored.
 */
internal data object RoomMessageBubble7 :
    (AlbumItemActionTarget) -> Unit by { _: AlbumItemActionTarget -> }
