/*
 * Opens the add-contact flow through two shared Compose states.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class OpenAddContactAction(
    private val addContactPrefill: MutableState<String?>,
    private val showAddContact: MutableState<Boolean?>
) : () -> Unit {
    override fun invoke() {
        // Clears any earlier prefill so the form opens blank.
        addContactPrefill.value = null
        showAddContact.value = true
    }
}
