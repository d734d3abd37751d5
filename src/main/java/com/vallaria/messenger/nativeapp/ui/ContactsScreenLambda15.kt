package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Discards the given buddy; calling it has no effect at all.
 */
internal object ContactsScreenLambda15 : (ContactBuddy) -> Unit {
    override fun invoke(buddy: ContactBuddy) = Unit
}
