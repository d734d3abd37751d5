package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomMessage

/**
 * Maps a message to its createdAt string through the property reference.
 */
private data object RoomTimelineCreatedAt :
    (RoomMessage) -> String by RoomMessage::createdAt
