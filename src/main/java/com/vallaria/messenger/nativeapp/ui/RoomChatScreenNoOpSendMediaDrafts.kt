/*
 * Single callback accepting a list of media drafts and returning without reading it, whatever its
 * size.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMediaDraft
import kotlin.jvm.internal.Lambda

internal object RoomChatScreenNoOpSendMediaDrafts : Lambda<Unit>(1), Function1<List<ChatMediaDraft>, Unit> {

    override fun invoke(it: List<ChatMediaDraft>) {
    }
    
}
