package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/**
 * Privacy-change callback of the reshare sheet. Stores the new privacy
 * option and clears the friend ID selection unless the new option is one
 * that uses per-friend filtering ("hide_from" or "show_to").
 *
 * @param resharePrivacy  Mutable holder of the selected privacy option.
 * @param reshareIds      Mutable holder of selected friend IDs.
 */
internal class ResharePrivacyChange(
    private val resharePrivacy: MutableState<String>,
    private val reshareIds: MutableState<Set<Int>>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        resharePrivacy.value = it
        // Switching from "show_to" with {3, 7} to any other option empties the set. Switching
        // between "hide_from" and "show_to" keeps it.
        if (it != "hide_from" && it != "show_to") reshareIds.value = emptySet()
    }
}
