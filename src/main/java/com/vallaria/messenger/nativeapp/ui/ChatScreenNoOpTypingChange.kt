/*
 * A callback that takes a Boolean, ignores the flag, and does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

val ChatScreenNoOpTypingChange: (Boolean) -> Unit = {}
