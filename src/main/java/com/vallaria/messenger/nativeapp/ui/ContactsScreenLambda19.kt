package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Takes any ContactBuddy and returns at once with no effect.
 */
internal object ContactsScreenLambda19 : (ContactBuddy) -> Unit {
    override fun invoke(buddy: ContactBuddy) = Unit
}
