/*
 * Click handler that passes its stored emoji string to the pick callback.
 */
package com.vallaria.messenger.nativeapp.ui

internal class EmojiClickAction(
    private val onPick: (String) -> Unit,
    private val emo: String,
) : () -> Unit {
    override fun invoke() = onPick(emo)
}
