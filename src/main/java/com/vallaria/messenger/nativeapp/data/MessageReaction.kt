package com.vallaria.messenger.nativeapp.data

data class MessageReaction(
    val emoji: String,
    val count: Int,
    /** Users who reacted with this emoji. */
    val userIds: List<Int> = emptyList(),
)
