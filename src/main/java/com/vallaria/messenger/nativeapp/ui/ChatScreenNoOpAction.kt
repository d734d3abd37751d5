/*
 * A shared callback that takes no arguments and does nothing when invoked.
 */
package com.vallaria.messenger.nativeapp.ui

val ChatScreenNoOpAction: () -> Unit = {}
