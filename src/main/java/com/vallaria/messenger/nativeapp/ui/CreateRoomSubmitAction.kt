/*
 * Submit callback that reads the five form state holders only when it runs, so onCreate gets their
 * latest values.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class CreateRoomSubmitAction(
    private val onCreate: (String, String, String, Boolean, Boolean) -> Unit,
    private val nameState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val categoryState: MutableState<String>,
    private val isPrivateState: MutableState<Boolean>,
    private val isHiddenState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Argument order must match onCreate: name, description, category, private, hidden; swapping
     * the two Booleans would still compile.
     */
    override fun invoke() = onCreate(
        nameState.value,
        descriptionState.value,
        categoryState.value,
        isPrivateState.value,
        isHiddenState.value
    )
}
