/*
 * Immutable value pairing a required raw URL with an optional display URL and emoji, both null
 * unless given.
 */
package com.vallaria.messenger.nativeapp.ui

data class StickerPreviewModel(
    val rawUrl: String,
    val displayUrl: String? = null,
    val emoji: String? = null
)
