/*
 * A callback that takes a ChatMessage and a string and ignores both.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

val ChatScreenNoOpReact: (ChatMessage, String) -> Unit = { _, _ -> }
