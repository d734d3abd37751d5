package com.vallaria.messenger.nativeapp.ui

/**
 * Single shared instance for slots that require a () -> Unit but need no action.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
