/*
 * Pairs a viewing user with an optional view time and reaction, both kept as strings.
 */
package com.vallaria.messenger.nativeapp.data

data class StoryViewerInfo(
    val user: StoryUser,
    val viewedAt: String? = null,
    val reaction: String? = null,
)
