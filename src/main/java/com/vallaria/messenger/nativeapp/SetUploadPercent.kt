package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ImageUploadItem

private class SetUploadPercent(private val pct: Int) : (ImageUploadItem) -> ImageUploadItem {
    /**
     * Changes only percent; status is left as it was.
     */
    override fun invoke(it: ImageUploadItem) = it.copy(percent = pct)
}
