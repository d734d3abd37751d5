/*
 * Stores each edited ID in the shared state exactly as typed. Nothing here checks for empty input.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class AddContactDialogYahooIdChange(
    private val yahooId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        yahooId.value = it
    }
}
