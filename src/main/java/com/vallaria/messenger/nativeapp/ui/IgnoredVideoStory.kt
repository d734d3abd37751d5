/*
 * A callback matching the video-story creation signature that accepts the media bytes, metadata,
 * privacy, audience and music but does nothing with them.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

private object IgnoredVideoStory : (ByteArray, String, String, String, Long?, String, List<Int>, StoryMusicSelection?) -> Unit {
    override fun invoke(bytes: ByteArray, displayName: String, mime: String, caption: String, durationMs: Long?, privacy: String, audienceIds: List<Int>, music: StoryMusicSelection?) {
    }
}
