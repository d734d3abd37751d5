/*
 * Describes one chat message's image or video attachment for the media viewer.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.FileMeta

data class ChatMediaViewerItem(
    val id: String,
    val messageId: Int,
    val kind: Kind,
    val name: String,
    val mime: String?,
    val meta: FileMeta,
    val matchUrl: String
) {
    enum class Kind { IMAGE, VIDEO }

    /**
     * False for IMAGE, true only for VIDEO.
     */
    val isVideo: Boolean
        get() = kind == Kind.VIDEO
}
