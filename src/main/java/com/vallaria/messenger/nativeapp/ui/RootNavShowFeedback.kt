/*
 * Each call opens the feedback dialog by setting its shared visibility state to true.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class RootNavShowFeedback(private val showFeedbackDialog: MutableState<Boolean>) :
Function0<Unit> {
    override fun invoke() {
        showFeedbackDialog.value = true
    }
}
