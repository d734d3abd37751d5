/*
 * Shared callback taking a room message and an album item that does nothing with either.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.AlbumItem
import com.vallaria.messenger.nativeapp.data.RoomMessage
import kotlin.jvm.internal.Lambda

/**
 * The arity argument passed to Lambda, 2, matches invoke's two parameters.
 */
internal object RoomChatScreenNoOpForwardAlbumItem : Lambda<Unit>(2), Function2<RoomMessage, AlbumItem, Unit> {

    override fun invoke(message: RoomMessage, item: AlbumItem) {
    }
    
}
