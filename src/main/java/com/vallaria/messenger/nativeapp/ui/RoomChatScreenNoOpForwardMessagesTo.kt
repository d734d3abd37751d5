/*
 * One stateless callback accepting a message list and a contact; it ignores both, so calling it
 * changes nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.RoomMessage
import kotlin.jvm.internal.Lambda

internal object RoomChatScreenNoOpForwardMessagesTo : Lambda<Unit>(2),
    Function2<List<RoomMessage>, ContactBuddy, Unit> {

    override fun invoke(list: List<RoomMessage>, buddy: ContactBuddy) {
    }
    
}
