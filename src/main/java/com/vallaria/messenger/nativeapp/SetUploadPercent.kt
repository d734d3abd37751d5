package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ImageUploadItem

internal class SetUploadPercent(private val pct: Int) : (ImageUploadItem) -> ImageUploadItem {
    /**
     * Changes only progress; status is left as it was.
     */
    override fun invoke(it: ImageUploadItem) = it.copy(progress = pct)
}
