package com.vallaria.messenger.nativeapp.ui

/**
 * Index callback that does nothing with the index it receives.
 */
private object IgnoredIndex : (Int) -> Unit {
    override fun invoke(index: Int) {
    }
}
