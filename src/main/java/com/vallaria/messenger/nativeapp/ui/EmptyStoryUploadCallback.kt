package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

/**
 * Upload callback that discards the bytes and all other arguments unused.
 */
private object EmptyStoryUploadCallback :
    (ByteArray, String, String, String, String, List<Int>, StoryMusicSelection?) -> Unit {
    override fun invoke(
        p0: ByteArray,
        p1: String,
        p2: String,
        p3: String,
        p4: String,
        p5: List<Int>,
        p6: StoryMusicSelection?,
    ) { }
}
