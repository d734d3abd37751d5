/*
 * One stateless string callback; any string passed in is discarded.
 */
package com.vallaria.messenger.nativeapp.ui

import kotlin.jvm.internal.Lambda

internal object RoomChatScreenNoOpStringCallback : Lambda<Unit>(1), Function1<String, Unit> {

    override fun invoke(it: String) {
    }
    
}
