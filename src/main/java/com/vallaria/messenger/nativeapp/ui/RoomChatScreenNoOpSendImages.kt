/*
 * Shared callback for a list of image send requests; the list, empty or not, is ignored.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ImageSendRequest
import kotlin.jvm.internal.Lambda

internal object RoomChatScreenNoOpSendImages : Lambda<Unit>(1), Function1<List<ImageSendRequest>, Unit> {

    override fun invoke(it: List<ImageSendRequest>) {
    }
    
}
