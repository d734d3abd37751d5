package com.vallaria.messenger.nativeapp.ui

/** One section of the emoji picker: a header glyph + title and its emojis. */
data class EmojiCategory(
    val id: String,
    val icon: String,
    val title: String,
    val emojis: List<String>,
)
