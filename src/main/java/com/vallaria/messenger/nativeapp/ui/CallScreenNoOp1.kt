package com.vallaria.messenger.nativeapp.ui

/**
 * Stateless callback that does nothing; one shared instance serves every caller.
 */
private object CallScreenNoOp1 : () -> Unit {
    override fun invoke() {
    }
}
