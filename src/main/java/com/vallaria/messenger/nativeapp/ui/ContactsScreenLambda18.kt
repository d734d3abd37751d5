package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Discards the buddy argument; no state is read or written here.
 */
internal object ContactsScreenLambda18 : (ContactBuddy) -> Unit {
    override fun invoke(buddy: ContactBuddy) = Unit
}
