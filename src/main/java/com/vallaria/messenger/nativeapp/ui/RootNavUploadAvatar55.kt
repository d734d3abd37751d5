package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavUploadAvatar55(private val path: AppViewModel) :
Function3<ByteArray, String, String, Unit> {
    /**
     * Arguments keep their order: the bytes first, then the two strings.
     */
    override fun invoke(p1: ByteArray, p2: String, p3: String) {
        path.uploadAvatar(p1, p2, p3)
    }
}
