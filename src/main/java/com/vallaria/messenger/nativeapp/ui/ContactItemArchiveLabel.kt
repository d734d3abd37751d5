/*
 * Picks the archive menu label: Unarchive only when archived is exactly true, so false or null
 * both show Archive.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class ContactItemArchiveLabel(
    private val buddy: ContactBuddy,
) {
    @Composable
    operator fun invoke() {
        Text(if (buddy.archived == true) "Unarchive" else "Archive")
    }
}
