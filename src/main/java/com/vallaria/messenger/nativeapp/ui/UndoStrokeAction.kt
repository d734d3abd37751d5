/*
 * Removes the most recent stroke from the shared list; when there are no strokes, dropLast leaves
 * the list empty.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class UndoStrokeAction(
    private val strokes: MutableState<List<DrawStroke>>,
) : () -> Unit {
override fun invoke() {
                            strokes.value = strokes.value.dropLast(1)
                        }
}
