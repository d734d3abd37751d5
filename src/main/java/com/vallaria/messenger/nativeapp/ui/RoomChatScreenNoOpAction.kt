/*
 * Supplies one shared zero-argument callback whose invoke returns immediately, doing nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import kotlin.jvm.internal.Lambda

internal object RoomChatScreenNoOpAction : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
    }
    
}
