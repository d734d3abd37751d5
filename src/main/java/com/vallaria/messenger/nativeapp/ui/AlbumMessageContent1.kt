package com.vallaria.messenger.nativeapp.ui

/**
 * Does nothing when invoked; private, so visible only within this file.
 */
private val AlbumMessageContentInner3: () -> Unit = {}
