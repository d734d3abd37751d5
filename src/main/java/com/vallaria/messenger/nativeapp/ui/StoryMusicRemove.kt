/*
 * Clears music entirely by reporting null to the music-change callback, unlike the disable action,
 * which keeps the selection.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

internal class StoryMusicRemove(
    private val onMusicChange: (StoryMusicSelection?) -> Unit
) : () -> Unit {
    override fun invoke() {
        onMusicChange(null)
    }

}
