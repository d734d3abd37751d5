/*
 * Holds a url and a handler so that a click callback can open the url later.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.ui.platform.UriHandler

private class UriOpenAction(
    private val uriHandler: UriHandler,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        uriHandler.openUri(url)
    }
}
