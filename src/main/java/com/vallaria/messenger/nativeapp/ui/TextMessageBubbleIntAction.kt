/*
 * Supplies an integer callback that discards the value and has no effect.
 */
package com.vallaria.messenger.nativeapp.ui

internal object TextMessageBubbleIntAction : (Int) -> Unit {
    override fun invoke(it: Int) {
        Unit
    }
}
