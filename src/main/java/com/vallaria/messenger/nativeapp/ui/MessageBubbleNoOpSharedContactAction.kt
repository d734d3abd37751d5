package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.SharedContactMeta

// Default no-op callback for shared contacts in message bubbles.
internal object MessageBubbleNoOpSharedContactAction : (SharedContactMeta) -> Unit {
    /**
     * Ignores the contact; as an object, one instance serves every bubble.
     */
    override fun invoke(it: SharedContactMeta) {
        Unit
    }
}
