/*
 * Builds a callback that copies the requested open state into the shared flag.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal fun ExpandMenu(expanded: MutableState<Boolean>): (Boolean) -> Unit = { expanded.value = it }
