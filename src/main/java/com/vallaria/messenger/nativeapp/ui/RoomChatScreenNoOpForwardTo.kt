/*
 * Single object acting as a contact callback whose invoke leaves the given contact untouched.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy
import kotlin.jvm.internal.Lambda

internal object RoomChatScreenNoOpForwardTo : Lambda<Unit>(1), Function1<ContactBuddy, Unit> {

    override fun invoke(it: ContactBuddy) {
    }
    
}
