/*
 * Binds one StorySound to onSelect, so each entry passes its own sound.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StorySound

internal class SoundSelectAction(
    private val onSelect: (StorySound) -> Unit,
    private val sound: StorySound,
) : () -> Unit {
    override fun invoke() {
        onSelect(sound)
    }

}
