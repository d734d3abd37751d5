package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ImageUploadItem
import com.vallaria.messenger.nativeapp.data.ImageUploadStatus

/** [AppViewModel.updateImageUpload] transform after upload/send failure, carrying [msg] as the error. */
internal class MarkItemFailed(
    private val msg: String,
) : (ImageUploadItem) -> ImageUploadItem {
    /**
     * Progress is left unchanged, so the item shows how far it got.
     */
    override fun invoke(i: ImageUploadItem): ImageUploadItem =
        i.copy(status = ImageUploadStatus.FAILED, error = msg)
}
