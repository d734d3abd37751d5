/*
 * A callback that takes a byte array and a Long and ignores both arguments.
 */
package com.vallaria.messenger.nativeapp.ui

val ChatScreenNoOpSendVoice: (ByteArray, Long) -> Unit = { _, _ -> }
