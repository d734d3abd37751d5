/*
 * A callback that takes one string, ignores it, and returns Unit.
 */
package com.vallaria.messenger.nativeapp.ui

val ChatScreenNoOpStickerAction: (String) -> Unit = {}
