package com.vallaria.messenger.nativeapp.ui

/**
 * Does nothing when invoked; private, so only this file can call it.
 */
private val AlbumMessageContentInner2: () -> Unit = {}
