/*
 * Tracks scroll snapshots and keeps the last scrolling flag in the shared BooleanRef, so it can
 * tell the start of a scroll from one already under way.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlin.Triple
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Обновляет привязку к низу списка и при начале прокрутки прячет клавиатуру и панель эмодзи. */
internal class ScrollStateCollector(
    private val wasScrolling: Ref.BooleanRef,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val stickToBottom: MutableState<Boolean>,
    private val showEmojiPicker: MutableState<Boolean>,
) : FlowCollector<Triple<Boolean, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, Boolean>) {
        val (scrolling, nearBottom, suppressed) = value
        // While suppressed, only the scrolling flag is recorded, so a scroll that begins now never
        // counts as a start later.
        if (suppressed) {
            wasScrolling.element = scrolling
            return
        }
        // Also runs for the first idle snapshot after a scroll, so the list's resting position
        // sets stickToBottom.
        if (scrolling || wasScrolling.element) {
            writeStickToBottom(stickToBottom, nearBottom)
        }
        // Runs once per gesture, on the change from idle to scrolling.
        if (scrolling && !wasScrolling.element) {
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
            writeShowEmojiPicker(showEmojiPicker, false)
        }
        wasScrolling.element = scrolling
    }
}
