/*
 * Passes the selected contact and the trimmed draft text to onSend when the send action runs.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class NewMessageSendAction(
    private val onSend: (ContactBuddy, String) -> Unit,
    private val selected: MutableState<ContactBuddy?>,
    private val text: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val buddy = selected.value ?: return
        // Whitespace-only text, such as "  ", trims to empty and is not sent.
        if (text.value.trim().isNotEmpty()) onSend(buddy, text.value.trim())
    }
}
