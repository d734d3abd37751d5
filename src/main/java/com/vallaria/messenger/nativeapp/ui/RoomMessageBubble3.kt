package com.vallaria.messenger.nativeapp.ui

/**
 * Shared no-op callback; the string argument is ignored entirely here.
 */
internal data object RoomMessageBubble3 :
    (String) -> Unit by { }
