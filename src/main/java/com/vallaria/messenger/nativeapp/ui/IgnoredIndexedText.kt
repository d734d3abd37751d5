package com.vallaria.messenger.nativeapp.ui

/**
 * Accepts an index and a text, then discards both without effect.
 */
private object IgnoredIndexedText : (Int, String) -> Unit {
    override fun invoke(index: Int, text: String) {
    }
}
