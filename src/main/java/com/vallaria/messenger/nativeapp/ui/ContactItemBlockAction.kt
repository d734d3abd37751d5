/*
 * Closes the contact menu first, then calls onBlock, so the menu is closed even if onBlock throws.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class ContactItemBlockAction(
    private val onBlock: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        onBlock()
    }
}
