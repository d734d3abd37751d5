/*
 * Closes the contact menu first and only then calls onUnblock, so a throwing callback still leaves
 * the menu closed.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class ContactItemUnblockAction(
    private val onUnblock: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        onUnblock()
    }
}
