/*
 * A sounds loader that ignores the query and immediately reports an empty list.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StorySound

private object NoOpLibrarySoundsLoader : (String, (List<StorySound>) -> Unit) -> Unit {
    override fun invoke(query: String, onLoaded: (List<StorySound>) -> Unit) {
        onLoaded(emptyList())
    }
}
