/*
 * Provides one reusable room-message callback whose invoke body is empty, so every call returns
 * immediately.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomMessage
import kotlin.jvm.internal.Lambda

internal object RoomChatScreenNoOpMessageCallback : Lambda<Unit>(1), Function1<RoomMessage, Unit> {

    override fun invoke(it: RoomMessage) {
    }
    
}
