package com.vallaria.messenger.nativeapp.ui

/**
 * Shared no-op callback taking a string that is never read.
 */
internal data object RoomMessageBubble9 :
    (String) -> Unit by { _: String -> }
