/*
 * Opens the media viewer from an album tap: it collects the media across all messages, locates the
 * tapped item by message id, item id and url, then publishes a viewer state.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.AlbumItem
import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class AlbumMediaViewerLauncher(
    private val messages: List<RoomMessage>,
    private val item: ChatTimelineItem<RoomMessage>,
    private val mediaViewer: MutableState<ChatMediaViewerState?>,
) : Function2<List<AlbumItem>, Int, Unit> {
    override fun invoke(albumItems: List<AlbumItem>, tappedIdx: Int) {
        val allMedia = collectRoomMediaItems(messages)
        // An out-of-range index yields null, so the lookup gets null id and url.
        val tappedItem = albumItems.getOrNull(tappedIdx)
        val targetMessageId = (item as ChatTimelineItem.Entry).data.id
        val tappedPosition = indexOfChatMedia(
            allMedia,
            targetMessageId,
            tappedItem?.id,
            tappedItem?.url,
        )
        // With no media, the viewer state is left untouched.
        if (allMedia.isNotEmpty()) {
            mediaViewer.value =
                ChatMediaViewerState(allMedia, tappedPosition)
        }
    }
}
