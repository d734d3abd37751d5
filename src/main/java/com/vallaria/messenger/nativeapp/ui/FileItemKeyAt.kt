package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomMessage

private class FileItemKeyAt(
    private val key: (RoomMessage) -> Any?,
    private val files: List<RoomMessage>,
) : (Int) -> Any? {
    /**
     * The index must lie within files, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(files[index])
}
