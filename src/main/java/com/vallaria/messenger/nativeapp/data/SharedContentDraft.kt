/*
 * Holds the texts and media drafts of shared content.
 */
package com.vallaria.messenger.nativeapp.data

data class SharedContentDraft(
    val texts: List<String> = emptyList(),
    val media: List<ChatMediaDraft> = emptyList(),
) {
    /**
     * Trims each text, drops the empty ones and joins the rest with newlines.
     */
    val combinedText: String
        get() = texts.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
}
