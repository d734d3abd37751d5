/*
 * Chooses the pin menu label from the pinned flag. Only an explicit true gives Unpin, and false or
 * null give Pin.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class ContactItemPinLabel(
    private val buddy: ContactBuddy,
) {
    @Composable
    operator fun invoke() {
        Text(if (buddy.pinned == true) "Unpin" else "Pin")
    }
}
