/*
 * Follows the same flow as the single-argument opener, but fits a callback that takes a url and a
 * mime type. The position still comes from the bound message id, and an empty media list leaves
 * the viewer unset.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class MediaViewerOpenerPair(
    private val messages: List<ChatMessage>,
    private val msg: ChatMessage,
    private val mediaViewer: MutableState<ChatMediaViewerState?>,
) : (String, String?) -> Unit {
    override fun invoke(url: String, mime: String?) {
        val items = collectChatMediaItems(messages)
        val idx = indexOfChatMedia(items, msg.id)
        if (items.isNotEmpty()) mediaViewer.value = ChatMediaViewerState(items, idx)
    }
}
