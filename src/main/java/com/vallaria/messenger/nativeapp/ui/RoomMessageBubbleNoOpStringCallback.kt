/*
 * Singleton callback that takes a string, ignores it and returns Unit.
 */
package com.vallaria.messenger.nativeapp.ui

internal data object RoomMessageBubbleNoOpStringCallback :
    (String) -> Unit by { _: String -> }
