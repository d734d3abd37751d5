/*
 * A callback that takes a byte array and two strings, ignores all three, and returns Unit.
 */
package com.vallaria.messenger.nativeapp.ui

val ChatScreenNoOpFileAction: (ByteArray, String, String) -> Unit = { _, _, _ -> }
