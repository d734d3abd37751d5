/*
 * Opens the chat-wide media viewer from a tapped album item. It gathers media from all messages,
 * finds the tapped item's position there, and leaves the viewer unset when the chat has no media.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.AlbumItem
import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class AlbumMediaViewerOpener(
    private val messages: List<ChatMessage>,
    private val msg: ChatMessage,
    private val mediaViewer: MutableState<ChatMediaViewerState?>,
) : (List<AlbumItem>, Int) -> Unit {
    override fun invoke(items: List<AlbumItem>, idx: Int) {
        val chatItems = collectChatMediaItems(messages)
        // getOrNull stops an out-of-range index from throwing; in that case the lookup gets a null
        // id and url.
        val current = items.getOrNull(idx)
        val chatIdx = indexOfChatMedia(chatItems, msg.id, current?.id, current?.url)
        if (chatItems.isNotEmpty()) mediaViewer.value = ChatMediaViewerState(chatItems, chatIdx)
    }
}
