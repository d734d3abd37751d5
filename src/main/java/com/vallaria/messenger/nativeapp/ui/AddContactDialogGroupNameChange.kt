/*
 * Writes each edited group name into the shared state exactly as typed. A blank value is replaced
 * only at confirm time.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class AddContactDialogGroupNameChange(
    private val groupName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        groupName.value = it
    }
}
