/*
 * Contact callback that ignores the given ContactBuddy and does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal object ContactsScreenNoOpContactAction : (ContactBuddy) -> Unit {
    override fun invoke(buddy: ContactBuddy) = Unit
}
