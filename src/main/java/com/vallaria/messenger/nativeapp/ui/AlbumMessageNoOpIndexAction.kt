/*
 * A file-private callback that takes an index, ignores it and does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

private val AlbumMessageNoOpIndexAction: (Int) -> Unit = {}
