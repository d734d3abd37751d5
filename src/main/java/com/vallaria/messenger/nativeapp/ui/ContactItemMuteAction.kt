/*
 * Sets menuOpen to false before calling onMuteClick, so the menu is already closed if that
 * callback throws.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class ContactItemMuteAction(
    private val onMuteClick: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        onMuteClick()
    }
}
