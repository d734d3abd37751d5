/*
 * Closes the contact menu before calling onToggleArchive, so the menu stays closed even if the
 * toggle throws.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class ContactItemToggleArchiveAction(
    private val onToggleArchive: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        onToggleArchive()
    }
}
