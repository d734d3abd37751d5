/*
 * Fetches the viewers of a story by its id and passes them to onResult; any exception delivers an
 * empty list instead.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.StoryViewerInfo

internal suspend fun loadStoryViewers(
    onResult: (List<StoryViewerInfo>) -> Unit,
    model: AppViewModel,
    storyId: Int,
) {
    try {
        onResult(model.api.fetchStoryViewers(storyId))
    } catch (_: Exception) {
        onResult(emptyList())
    }
}
