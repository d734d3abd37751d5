/*
 * Forwards each chosen emoji to onReact together with this entry's message.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class ReactEmojiAction(
    private val onReact: (RoomMessage, String) -> Unit,
    private val item: ChatTimelineItem<RoomMessage>,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        // Throws for a DayHeader item.
        onReact((item as ChatTimelineItem.Entry).data, emoji)
    }
}
