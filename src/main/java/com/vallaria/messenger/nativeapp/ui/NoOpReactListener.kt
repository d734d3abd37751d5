package com.vallaria.messenger.nativeapp.ui

/**
 * Default no-op reaction handler
 * used when no onReact callback is supplied.
 */
internal object NoOpReactListener : (Int, String) -> Unit {
    /**
     * Both arguments are ignored, so a reaction then changes only the local state.
     */
    override fun invoke(storyId: Int, emoji: String) {
    }
}
