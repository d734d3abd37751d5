/*
 * Each call returns a new Compose MutableState<Boolean> that starts as false.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object RootNavShowPeerWallpaperState : Function0<MutableState<Boolean>> {
  override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
