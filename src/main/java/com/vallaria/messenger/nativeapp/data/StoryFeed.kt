/*
 * Pairs a StoryUser with their stories, unviewed flag and latestAt value.
 */
package com.vallaria.messenger.nativeapp.data

data class StoryFeed(
    val user: StoryUser,
    val hasUnviewed: Boolean = false,
    val latestAt: String? = null,
    val stories: List<StoryItem> = emptyList(),
)
