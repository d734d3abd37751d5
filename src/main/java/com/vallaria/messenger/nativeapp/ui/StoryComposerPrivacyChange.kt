package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class StoryComposerPrivacyChange(
    private val privacy: MutableState<String>,
    private val selectedIds: MutableState<Set<Int>>
) : (String) -> Unit {
    /**
     * Privacy is set first; leaving a list mode then discards the people picked for it.
     */
    override fun invoke(newPrivacy: String) {
        privacy.value = newPrivacy
        // Only the "hide_from" and "show_to" modes keep a list of selected people.
        if (newPrivacy != "hide_from" && newPrivacy != "show_to") selectedIds.value = emptySet()
    }

}
