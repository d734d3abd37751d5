/*
 * Gives a shared three-string callback that ignores all of its arguments and returns.
 */
package com.vallaria.messenger.nativeapp.ui

import kotlin.jvm.internal.Lambda

internal object RoomChatScreenNoOpAddContact : Lambda<Unit>(3), Function3<String, String, String, Unit> {

    override fun invoke(first: String, second: String, third: String) {
    }
    
}
