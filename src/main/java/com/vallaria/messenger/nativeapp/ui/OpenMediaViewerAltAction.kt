package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class OpenMediaViewerAltAction(
    private val messages: List<RoomMessage>,
    private val item: ChatTimelineItem<RoomMessage>,
    private val mediaViewer: MutableState<ChatMediaViewerState?>,
) : (String) -> Unit {
    /**
     * Same behaviour as OpenMediaViewerAction: the string is ignored and an empty media list opens
     * nothing.
     */
    override fun invoke(it: String) {
        val list = collectRoomMediaItems(messages)
        val idx = indexOfChatMedia(list, (item as ChatTimelineItem.Entry).data.id)
        if (list.isNotEmpty()) {
            writeMediaViewer(mediaViewer, ChatMediaViewerState(list, idx))
        }
    }
}
