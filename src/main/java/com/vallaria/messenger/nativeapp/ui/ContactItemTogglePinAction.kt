/*
 * Resets menuOpen to false, then runs onTogglePin; because of this order the menu closes even when
 * that callback fails.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class ContactItemTogglePinAction(
    private val onTogglePin: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        onTogglePin()
    }
}
