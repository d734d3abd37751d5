/*
 * Stores the chosen pen color index in shared state exactly as given, with no range check.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableIntState

internal class PenColorChangeHandler(
    private val penColorIndex: MutableIntState,
) : (Int) -> Unit {
override fun invoke(index: Int) {
                    penColorIndex.intValue = index
                }
}
