/*
 * Forwards avatar image bytes with their file name and MIME type to the view model's upload call,
 * unchanged.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavUploadAvatar(private val vm: AppViewModel) :
Function3<ByteArray, String, String, Unit> {
    override fun invoke(bytes: ByteArray, filename: String, mime: String) {
        vm.uploadAvatar(bytes, filename, mime)
    }
}
