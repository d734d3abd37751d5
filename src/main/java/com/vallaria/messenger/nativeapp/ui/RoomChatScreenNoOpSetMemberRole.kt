/*
 * Shared two-argument callback taking an integer and a string, both ignored on invoke.
 */
package com.vallaria.messenger.nativeapp.ui

import kotlin.jvm.internal.Lambda

internal object RoomChatScreenNoOpSetMemberRole : Lambda<Unit>(2), Function2<Int, String, Unit> {

    override fun invoke(value: Int, text: String) {
    }
    
}
