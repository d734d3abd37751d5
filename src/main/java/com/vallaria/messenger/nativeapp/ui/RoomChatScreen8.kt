package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomMessage

/**
 * Shared no-op callback taking a message and text; it ignores both arguments.
 */
internal data object RoomChatScreen8 :
    (RoomMessage, String) -> Unit by { _: RoomMessage, _: String -> }
