/*
 * A callback that receives a message list and a ContactBuddy, ignores both, and does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy

val ChatScreenNoOpForwardMessagesTo: (List<ChatMessage>, ContactBuddy) -> Unit = { _, _ -> }
