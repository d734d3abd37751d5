package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomMessage

/**
 * Shared no-op callback for a message; it does nothing with it.
 */
internal data object RoomChatScreen9 :
    (RoomMessage) -> Unit by { _: RoomMessage -> }
