package com.vallaria.messenger.nativeapp.ui

/**
 * Does nothing when invoked; being an object, no per-use allocation.
 */
private object CallScreenNoOp3 : () -> Unit {
    override fun invoke() {
    }
}
