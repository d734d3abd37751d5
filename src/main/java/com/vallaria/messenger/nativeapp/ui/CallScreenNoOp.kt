/*
 * A callback that does nothing, for places that need a () -> Unit.
 */
package com.vallaria.messenger.nativeapp.ui

private object CallScreenNoOp : () -> Unit {
    override fun invoke() {
    }
}
