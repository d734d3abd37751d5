/*
 * Reports the held music selection to the music-change callback with enabled set to false; its
 * other fields stay as they are.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

internal class StoryMusicDisable(
    private val onMusicChange: (StoryMusicSelection?) -> Unit,
    private val music: StoryMusicSelection
) : () -> Unit {
    override fun invoke() {
        onMusicChange(music.copy(enabled = false))
    }

}
