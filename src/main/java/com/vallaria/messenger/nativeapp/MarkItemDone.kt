/*
 * Marks an upload item finished by copying it with full progress and the done status.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ImageUploadItem
import com.vallaria.messenger.nativeapp.data.ImageUploadStatus

/** [AppViewModel.updateImageUpload] transform: upload and send finished. */
internal object MarkItemDone : (ImageUploadItem) -> ImageUploadItem {
    /**
     * Forces 100 because progress updates stop at 99 before this step.
     */
    override fun invoke(i: ImageUploadItem): ImageUploadItem =
        i.copy(progress = 100, status = ImageUploadStatus.DONE)
}
