package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.StoryViewerInfo

internal class LoadStoryViewersAction(
    private val vm: AppViewModel,
) : (Int, (List<StoryViewerInfo>) -> Unit) -> Unit {
    /**
     * Viewers arrive through onResult rather than a return value, and both arguments are forwarded
     * unchanged.
     */
    override fun invoke(id: Int, onResult: (List<StoryViewerInfo>) -> Unit) {
        vm.loadStoryViewers(id, onResult)
    }
}
