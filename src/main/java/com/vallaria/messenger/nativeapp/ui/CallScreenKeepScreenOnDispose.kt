/*
 * Effect result that sets keepScreenOn back to false on the view when the effect is disposed.
 */
package com.vallaria.messenger.nativeapp.ui

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

private class CallScreenKeepScreenOnDispose(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
