/*
 * Holds a user profile with an optional email and its verification flag; the avatar link comes
 * from avatarUrl, else avatar, and MediaUrl resolves it against a base URL that defaults to
 * ApiClient.BASE_URL.
 */
package com.vallaria.messenger.nativeapp.data

data class YoyoUser(
    val id: Int,
    val yahooId: String,
    val displayName: String,
    val status: String? = null,
    val statusMessage: String? = null,
    val avatar: String? = null,
    val avatarUrl: String? = null,
    val email: String? = null,
    val emailVerified: Boolean? = null,
) {
    fun resolvedAvatarUrl(base: String = ApiClient.BASE_URL): String? =
        MediaUrl.resolve(avatarUrl ?: avatar, base = base)
}
