package com.vallaria.messenger.nativeapp.ui

/**
 * Image content action that takes no input and does nothing.
 */
private object ImageMessageContentNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
