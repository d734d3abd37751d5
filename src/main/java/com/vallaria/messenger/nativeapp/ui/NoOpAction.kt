package com.vallaria.messenger.nativeapp.ui

/**
 * Shared stateless singleton; calling it reads and changes no state.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
