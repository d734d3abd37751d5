/*
 * Singleton callback that takes a room message and does nothing with it.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal data object RoomMessageBubbleNoOpMessageCallback :
    (RoomMessage) -> Unit by { _: RoomMessage -> }
