/*
 * Replaces the composer's selected-people set with the set the picker reports, dropping the
 * previous selection.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class StoryComposerPeopleSelection(
    private val selectedIds: MutableState<Set<Int>>
) : (Set<Int>) -> Unit {
    override fun invoke(ids: Set<Int>) {
        selectedIds.value = ids
    }

}
