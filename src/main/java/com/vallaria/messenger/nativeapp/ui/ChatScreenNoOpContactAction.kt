/*
 * A callback that accepts a ContactBuddy, discards it, and performs no action.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

val ChatScreenNoOpContactAction: (ContactBuddy) -> Unit = {}
