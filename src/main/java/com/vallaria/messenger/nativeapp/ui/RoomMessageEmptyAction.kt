package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomMessage

/**
 * Message callback that does nothing.
 */
internal object RoomMessageEmptyAction : (RoomMessage) -> Unit {
    override fun invoke(it: RoomMessage) { }
}
