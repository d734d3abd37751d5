package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomMessage

/**
 * Maps a message to its createdAt string; a message without one gives the empty string.
 */
internal data object RoomTimelineCreatedAt :
    (RoomMessage) -> String by { m: RoomMessage -> m.createdAt.orEmpty() }
