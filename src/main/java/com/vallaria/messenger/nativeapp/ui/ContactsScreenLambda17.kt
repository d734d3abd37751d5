package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Accepts a buddy and does nothing; one singleton serves every call.
 */
internal object ContactsScreenLambda17 : (ContactBuddy) -> Unit {
    override fun invoke(buddy: ContactBuddy) = Unit
}
