package com.vallaria.messenger.nativeapp.ui

/**
 * Shared stateless singleton; calling it reads and changes no state.
 * Single shared instance for slots that require a () -> Unit but need no action.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
