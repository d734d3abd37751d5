/*
 * A story upload callback that takes bytes, filename, mime type, caption, privacy, audience ids
 * and optional music, and ignores every argument without doing anything.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

private object EmptyStoryUploadCallback :
    (ByteArray, String, String, String, String, List<Int>, StoryMusicSelection?) -> Unit {
    override fun invoke(
        bytes: ByteArray,
        filename: String,
        mime: String,
        caption: String,
        privacy: String,
        audienceIds: List<Int>,
        music: StoryMusicSelection?,
    ) { }
}
