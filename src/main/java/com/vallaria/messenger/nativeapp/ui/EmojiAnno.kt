package com.vallaria.messenger.nativeapp.ui

/** A placed emoji glyph at a position with a scale. */
internal data class EmojiAnno(
    val emoji: String,
    val x: Float,
    val y: Float,
    val scale: Float = 1f,
)
