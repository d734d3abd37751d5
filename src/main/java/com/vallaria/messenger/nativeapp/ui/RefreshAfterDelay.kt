/*
 * Suspends for 800 milliseconds, then clears the shared refreshing flag; a cancelled delay leaves
 * it unchanged.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun refreshAfterDelay(refreshing: MutableState<Boolean?>) {
    delay(800L)
    refreshing.value = false
}
