package com.vallaria.messenger.nativeapp.ui

/** Callback for [AlbumMediaGrid] that does nothing. */
internal val AlbumMediaGridNoOp: () -> Unit = {}
