package com.vallaria.messenger.nativeapp.ui

// Default no-op callback for sticker messages.
internal object StickerMessageContentAction : () -> Unit {
    /**
     * Does nothing; one shared object instance serves every sticker message.
     */
    override fun invoke() {
        Unit
    }
}
