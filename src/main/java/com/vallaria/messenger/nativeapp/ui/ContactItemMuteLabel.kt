/*
 * Chooses the mute menu label from the muted flag. Only an explicit true gives Unmute, and false
 * or null give Mute.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class ContactItemMuteLabel(
    private val buddy: ContactBuddy,
) {
    @Composable
    operator fun invoke() {
        Text(if (buddy.muted == true) "Unmute" else "Mute")
    }
}
