/*
 * A callback that takes a StickerUi, ignores it, and has no effect.
 */
package com.vallaria.messenger.nativeapp.ui

val ChatScreenNoOpDeleteMySticker: (StickerUi) -> Unit = {}
