/*
 * Shared callback taking an integer and two nullable Booleans; null or not, nothing happens.
 */
package com.vallaria.messenger.nativeapp.ui

import kotlin.jvm.internal.Lambda

internal object RoomChatScreenNoOpUpdateCallPrefs : Lambda<Unit>(3),
    Function3<Int, Boolean?, Boolean?, Unit> {

    override fun invoke(
        value: Int,
        first: Boolean?,
        second: Boolean?,
    ) {
    }
    
}
