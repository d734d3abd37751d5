/*
 * Shared integer callback; invoking it with any value does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import kotlin.jvm.internal.Lambda

internal object RoomChatScreenNoOpIdCallback : Lambda<Unit>(1), Function1<Int, Unit> {

    override fun invoke(value: Int) {
    }
    
}
