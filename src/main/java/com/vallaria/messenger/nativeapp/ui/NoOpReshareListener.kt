package com.vallaria.messenger.nativeapp.ui

/**
 * Default no-op reshare handler
 * used when no onReshare callback is supplied.
 */
internal object NoOpReshareListener : (Int, String, List<Int>) -> Unit {
    /**
     * Everything is ignored. Submitting still hides the sheet and dismisses the viewer.
     */
    override fun invoke(statusId: Int, privacy: String, blockedIds: List<Int>) {
    }
}
