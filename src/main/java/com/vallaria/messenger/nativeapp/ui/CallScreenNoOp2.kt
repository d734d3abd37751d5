package com.vallaria.messenger.nativeapp.ui

/**
 * Empty callback object; the single instance can be passed wherever required.
 */
private object CallScreenNoOp2 : () -> Unit {
    override fun invoke() {
    }
}
