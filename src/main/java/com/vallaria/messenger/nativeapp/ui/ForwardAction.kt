/*
 * A generic menu callback that passes its message to onForward, then closes the menu.
 */
package com.vallaria.messenger.nativeapp.ui

internal class ForwardAction<M>(
    private val onForward: (M) -> Unit,
    private val msg: M,
    private val menuMsg: androidx.compose.runtime.MutableState<M?>
) : () -> Unit {
    override fun invoke() {
        onForward(msg)
        menuMsg.value = null
    }
}
