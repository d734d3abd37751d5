/*
 * Opens the media viewer on the media collected from the room's messages, starting at this entry's
 * message; the String argument is ignored.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class OpenMediaViewerAction(
    private val messages: List<RoomMessage>,
    private val item: ChatTimelineItem<RoomMessage>,
    private val mediaViewer: MutableState<ChatMediaViewerState?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        val list = collectRoomMediaItems(messages)
        // Throws if the item is a DayHeader.
        val idx = indexOfChatMedia(list, (item as ChatTimelineItem.Entry).data.id)
        // With no media, the viewer state is left untouched.
        if (list.isNotEmpty()) {
            writeMediaViewer(mediaViewer, ChatMediaViewerState(list, idx))
        }
    }
}
