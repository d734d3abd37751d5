/*
 * Puts the horizontal story strip into a lazy list. It turns the screen's shared state into the
 * three callbacks StoriesStrip needs: opening the composer, picking images, and selecting a user's
 * feed. Only the composer action is kept across recompositions. The other two are built again on
 * each pass, so they always use the current stories list and state objects.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import android.net.Uri

import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.YoyoUser

internal class StoriesStripItem(
    private val user: YoyoUser,
    private val stories: List<StoryFeed>,
    private val showStoryComposer: MutableState<Boolean>,
    private val storyImagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val pendingStoryPrivacy: MutableState<String>,
    private val pendingStoryAudienceIds: MutableState<List<Int>>,
    private val onMarkViewed: (Int) -> Unit,
    private val selectedStoryFeedIndex: MutableIntState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // remember has no keys, so the action keeps the showStoryComposer object from the first
        // composition. If a different MutableState is passed later, it will not be picked up.
        val onAddStory = remember {
            OpenStoryComposerAction(showStoryComposer)
        }
        StoriesStrip(
            user = user,
            stories = stories,
            onCreateStory = onAddStory,
            onPickStoryImage = LaunchStoryPickerAction(
                storyImagePicker = storyImagePicker,
                pendingStoryPrivacy = pendingStoryPrivacy,
                pendingStoryAudienceIds = pendingStoryAudienceIds,
            ),
            onSelectStoryUser = SelectStoryFeedAction(
                stories = stories,
                onMarkViewed = onMarkViewed,
                selectedStoryFeedIndex = selectedStoryFeedIndex,
            ),
        )
    }
}
