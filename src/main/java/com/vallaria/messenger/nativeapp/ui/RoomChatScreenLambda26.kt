package com.vallaria.messenger.nativeapp.ui

import kotlin.jvm.internal.Lambda

/**
 * Arity 0 matches Function0; every caller gets this same stateless instance.
 */
internal object RoomChatScreenLambda26 : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
    }
    
}
