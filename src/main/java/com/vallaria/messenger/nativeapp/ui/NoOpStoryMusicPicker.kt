/*
 * A music picker that ignores the given media and always reports no selection.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

private object NoOpStoryMusicPicker : (ByteArray, String, String, (StoryMusicSelection?) -> Unit) -> Unit {
    override fun invoke(bytes: ByteArray, displayName: String, mime: String, onPicked: (StoryMusicSelection?) -> Unit) {
        onPicked(null)
    }
}
