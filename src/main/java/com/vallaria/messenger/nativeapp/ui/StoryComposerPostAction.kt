/*
 * Posts the composer's contents by passing the current text, privacy mode, selected people and
 * music to the post callback.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

internal class StoryComposerPostAction(
    private val onPost: (String, String, List<Int>, StoryMusicSelection?) -> Unit,
    private val text: MutableState<String>,
    private val privacy: MutableState<String>,
    private val selectedIds: MutableState<Set<Int>>,
    private val music: StoryMusicSelection?
) : () -> Unit {
    override fun invoke() {
        // Argument order is text, then privacy, then people, then music; the people set is copied
        // into a list.
        onPost(text.value, privacy.value, selectedIds.value.toList(), music)
    }

}
