/*
 * Reads the three text states only when invoked, so onAdd gets the values current at confirm time.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class AddContactDialogConfirmAction(
    private val onAdd: (String, String, String) -> Unit,
    private val yahooId: MutableState<String>,
    private val groupName: MutableState<String>,
    private val nickname: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The order is ID, group, then nickname. An empty ID or nickname passes through unchanged.
        onAdd(
            yahooId.value,
            // A blank group name falls back to the default group
            groupName.value.ifBlank { "Friends" },
            nickname.value,
        )
    }
}
