package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Takes a ContactBuddy and returns immediately, leaving all state untouched.
 */
internal object ContactsScreenLambda16 : (ContactBuddy) -> Unit {
    override fun invoke(buddy: ContactBuddy) = Unit
}
