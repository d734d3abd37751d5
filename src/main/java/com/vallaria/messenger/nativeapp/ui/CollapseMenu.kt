/*
 * Builds a callback that closes a menu by clearing its expanded flag.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal fun CollapseMenu(expanded: MutableState<Boolean>): () -> Unit = { expanded.value = false }
