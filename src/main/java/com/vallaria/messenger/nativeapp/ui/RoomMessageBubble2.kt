package com.vallaria.messenger.nativeapp.ui

/**
 * Shared no-op action; a single object, so references compare equal.
 */
internal data object RoomMessageBubble2 :
    Function0<Unit> by { }
