/*
 * Renders the stories strip as one lazy-list item and wires its three callbacks. The create
 * callback raises the story-composer flag. The pick callback seeds the pending privacy and
 * audience states and launches the image picker. The select callback opens a story through
 * onOpenStory and stores the chosen feed's index.
 */
package com.vallaria.messenger.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.YoyoUser

internal class StoriesItemContent(
    private val user: YoyoUser,
    private val stories: List<StoryFeed>,
    private val showStoryComposer: MutableState<Boolean?>,
    private val storyImagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val pendingStoryPrivacy: MutableState<String?>,
    private val pendingStoryAudienceIds: MutableState<List<Int>?>,
    private val onOpenStory: (Int) -> Unit,
    private val selectedStoryFeedIndex: MutableState<Int?>
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The composer action is remembered without keys, so it keeps the showStoryComposer state
        // from the first composition; the other two actions are rebuilt on each recomposition.
        StoriesStrip(
            user = user,
            stories = stories,
            onCreateStory = remember { OpenStoryComposerAction(showStoryComposer) },
            onPickStoryImage = StoryImagePickAction(storyImagePicker, pendingStoryPrivacy, pendingStoryAudienceIds),
            onSelectStoryUser = StoryFeedSelectAction(stories, onOpenStory, selectedStoryFeedIndex)
        )
    }
}
