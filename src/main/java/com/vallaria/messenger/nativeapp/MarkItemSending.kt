/*
 * Moves an upload item into the sending step by copying it with full progress.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ImageUploadItem
import com.vallaria.messenger.nativeapp.data.ImageUploadStatus

/** [AppViewModel.updateImageUpload] transform: fully uploaded, now sending. */
internal object MarkItemSending : (ImageUploadItem) -> ImageUploadItem {
    /**
     * Setting 100 lifts the 99% cap applied while bytes were still uploading.
     */
    override fun invoke(i: ImageUploadItem): ImageUploadItem =
        i.copy(progress = 100, status = ImageUploadStatus.SENDING)
}
