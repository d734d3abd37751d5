/*
 * A callback that takes a SharedContactMeta, ignores it, and does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.SharedContactMeta

val ChatScreenNoOpOpenSharedContact: (SharedContactMeta) -> Unit = {}
