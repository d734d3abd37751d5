package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class NewMessagePickOpenAction(
    private val picking: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Sets picking; a tap in NewMessageContactListContent sets it back to false.
     */
    override fun invoke() {
        picking.value = true
    }
}
