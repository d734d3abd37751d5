/*
 * Supplies an integer callback that ignores its argument and does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

internal object VideoMessageContentIntAction : (Int) -> Unit {
    override fun invoke(it: Int) {
        Unit
    }
}
