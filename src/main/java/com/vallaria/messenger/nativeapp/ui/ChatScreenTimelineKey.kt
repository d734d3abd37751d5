/*
 * Timeline key is the message's createdAt, and a null createdAt yields an empty string.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

internal object ChatScreenTimelineKey : (ChatMessage) -> String {
    override fun invoke(message: ChatMessage): String {
        return message.createdAt.orEmpty()
    }
}
