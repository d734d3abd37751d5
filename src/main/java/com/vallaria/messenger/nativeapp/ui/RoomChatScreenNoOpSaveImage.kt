/*
 * Holds a single album-item callback that accepts an item and performs no action on it.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.AlbumItem
import kotlin.jvm.internal.Lambda

internal object RoomChatScreenNoOpSaveImage : Lambda<Unit>(1), Function1<AlbumItem, Unit> {

    override fun invoke(it: AlbumItem) {
    }
    
}
