/*
 * Single callback receiving a byte array and two strings, none of which it reads.
 */
package com.vallaria.messenger.nativeapp.ui

import kotlin.jvm.internal.Lambda

internal object RoomChatScreenNoOpUpload : Lambda<Unit>(3),
    Function3<ByteArray, String, String, Unit> {

    override fun invoke(bytes: ByteArray, name: String, path: String) {
    }
    
}
