/*
 * Callback that replaces the stored emoji list wholesale with whatever list it receives.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class EmojisChange(
    private val emojis: MutableState<List<EmojiAnno>>,
) : (List<EmojiAnno>) -> Unit {
    override fun invoke(it: List<EmojiAnno>) {
        emojis.value = it
    }
}
