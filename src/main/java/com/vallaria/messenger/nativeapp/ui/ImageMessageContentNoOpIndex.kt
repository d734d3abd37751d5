package com.vallaria.messenger.nativeapp.ui

/**
 * Index callback for image content that ignores the index entirely.
 */
private object ImageMessageContentNoOpIndex : (Int) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") index: Int) = Unit
}
