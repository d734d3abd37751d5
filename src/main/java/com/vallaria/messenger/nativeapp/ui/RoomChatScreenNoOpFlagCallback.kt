/*
 * Provides a single Boolean callback instance that discards whichever flag it receives.
 */
package com.vallaria.messenger.nativeapp.ui

import kotlin.jvm.internal.Lambda

internal object RoomChatScreenNoOpFlagCallback : Lambda<Unit>(1), Function1<Boolean, Unit> {

    override fun invoke(enabled: Boolean) {
    }
    
}
