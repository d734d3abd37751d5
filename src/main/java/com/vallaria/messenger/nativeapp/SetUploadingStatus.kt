/*
 * Marks an upload item as uploading and resets its progress to 0, as a reusable copy function.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ImageUploadItem
import com.vallaria.messenger.nativeapp.data.ImageUploadStatus

internal object SetUploadingStatus : (ImageUploadItem) -> ImageUploadItem {
    override fun invoke(it: ImageUploadItem) = it.copy(status = ImageUploadStatus.UPLOADING, progress = 0)
}
