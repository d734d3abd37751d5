/*
 * Hands the stored focus manager, optional keyboard controller and emoji-picker flag to
 * dismissKeyboard each time it is called as a tap handler.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Нажатие закрывает клавиатуру и панель эмодзи.
 */
internal class DismissKeyboardOnOffset(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val showEmojiPicker: MutableState<Boolean>,
) : (Offset) -> Unit {
    /**
     * The tap offset is ignored, so a tap anywhere dismisses the same way.
     */
    override fun invoke(offset: Offset) {
        dismissKeyboard(focusManager, keyboardController, showEmojiPicker)
    }
}
