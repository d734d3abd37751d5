/*
 * Records which album entry the user acted on by storing the owning message and the chosen target
 * in two Compose states.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class AlbumItemActionHandler(
    private val item: ChatTimelineItem<RoomMessage>,
    private val albumActionMsg: MutableState<RoomMessage?>,
    private val albumActionItem: MutableState<AlbumItemActionTarget?>,
) : Function1<AlbumItemActionTarget, Unit> {
    override fun invoke(target: AlbumItemActionTarget) {
        // The item must be a ChatTimelineItem.Entry or this cast throws; the message is set before
        // the target.
        albumActionMsg.value = (item as ChatTimelineItem.Entry).data
        albumActionItem.value = target
    }
}
