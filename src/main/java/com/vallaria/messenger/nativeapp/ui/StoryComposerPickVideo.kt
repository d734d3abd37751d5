/*
 * When invoked, hands the video-pick callback the composer's current privacy mode, the selected
 * people and the music selection.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

internal class StoryComposerPickVideo(
    private val onPickVideo: (String, List<Int>, StoryMusicSelection?) -> Unit,
    private val privacy: MutableState<String>,
    private val selectedIds: MutableState<Set<Int>>,
    private val music: StoryMusicSelection?
) : () -> Unit {
    override fun invoke() {
        // Both states are read at call time, so later edits show up here; the set is copied into a
        // list.
        onPickVideo(privacy.value, selectedIds.value.toList(), music)
    }

}
