/*
 * Fetches story sounds for the given sort and passes them to onResult; any exception delivers an
 * empty list instead.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.StorySound

internal suspend fun loadStorySounds(
    onResult: (List<StorySound>) -> Unit,
    model: AppViewModel,
    sort: String,
) {
    try {
        onResult(model.api.fetchStorySounds(sort))
    } catch (_: Exception) {
        onResult(emptyList())
    }
}
