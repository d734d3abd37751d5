/*
 * Message click callback that ignores the clicked message.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

internal object ChatScreenNoOpMessageClick : (ChatMessage) -> Unit {
    override fun invoke(msg: ChatMessage) = Unit
}
