/*
 * Opens the media viewer over all media in the chat, positioned by the bound message's id, and
 * leaves the viewer closed when the chat has no media.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class MediaViewerOpener(
    private val messages: List<ChatMessage>,
    private val msg: ChatMessage,
    private val mediaViewer: MutableState<ChatMediaViewerState?>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        val items = collectChatMediaItems(messages)
        val idx = indexOfChatMedia(items, msg.id)
        if (items.isNotEmpty()) mediaViewer.value = ChatMediaViewerState(items, idx)
    }
}
