package com.vallaria.messenger.nativeapp.ui

/**
 * Singleton no-op; passing it means every index change is discarded.
 */
private object IgnoreIndexChange : (Int) -> Unit {
    override fun invoke(index: Int) = Unit
}
