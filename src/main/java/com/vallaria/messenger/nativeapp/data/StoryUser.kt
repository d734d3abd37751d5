/*
 * Holds a user as shown alongside stories, and resolves that user's avatar link through MediaUrl.
 */
package com.vallaria.messenger.nativeapp.data

data class StoryUser(
    val id: Int,
    val yahooId: String,
    val displayName: String,
    val status: String? = null,
    val statusMessage: String? = null,
    val avatar: String? = null,
    val avatarUrl: String? = null,
) {
    /**
     * Uses avatarUrl when it is set and falls back to avatar; if both are null, null is passed to
     * MediaUrl.resolve.
     */
    fun resolvedAvatarUrl(base: String = ApiClient.BASE_URL): String? =
        MediaUrl.resolve(avatarUrl ?: avatar, base = base)
}
