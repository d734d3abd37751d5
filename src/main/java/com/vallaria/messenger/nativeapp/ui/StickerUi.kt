/*
 * Immutable id, URL and label value; data-class equality compares all three, and label is blank
 * unless given.
 */
package com.vallaria.messenger.nativeapp.ui

data class StickerUi(
    val id: String,
    val url: String,
    val label: String = ""
)
