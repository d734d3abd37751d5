/*
 * Appends an emoji annotation to the shared emoji list, built with 0.5f for both numeric
 * arguments.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class AddEmojiAction(
    private val emojis: MutableState<List<EmojiAnno>>,
) : (String) -> Unit {
override fun invoke(emoji: String) {
                                emojis.value = emojis.value + EmojiAnno(emoji, 0.5f, 0.5f)
                            }
}
