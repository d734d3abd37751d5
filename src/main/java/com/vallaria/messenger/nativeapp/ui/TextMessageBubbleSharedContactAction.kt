/*
 * Supplies a shared-contact callback that discards the contact it receives and does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.SharedContactMeta

internal object TextMessageBubbleSharedContactAction : (SharedContactMeta) -> Unit {
    override fun invoke(it: SharedContactMeta) {
        Unit
    }
}
