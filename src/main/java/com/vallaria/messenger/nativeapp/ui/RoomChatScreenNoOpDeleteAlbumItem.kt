/*
 * Stateless singleton callback that accepts a message and two strings, then does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal data object RoomChatScreenNoOpDeleteAlbumItem :
    (RoomMessage, String, String) -> Unit by { _: RoomMessage, _: String, _: String -> }
