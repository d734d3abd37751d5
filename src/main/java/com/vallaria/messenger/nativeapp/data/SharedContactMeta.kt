/*
 * Carries a shared contact's fields and converts them into a ContactBuddy or a resolved avatar
 * address.
 */
package com.vallaria.messenger.nativeapp.data

data class SharedContactMeta(
    val id: Int,
    val yahooId: String,
    val displayName: String,
    val avatarUrl: String? = null,
) {
    fun resolvedAvatarUrl(base: String = ApiClient.BASE_URL): String? =
        MediaUrl.resolve(avatarUrl, base = base)

    /**
     * Blank display names fall back to yahooId, and avatarUrl is passed on unresolved.
     */
    fun toBuddy(): ContactBuddy {
        return ContactBuddy(
            id = id,
            yahooId = yahooId,
            displayName = displayName.ifBlank { yahooId },
            avatarUrl = avatarUrl,
        )
    }
}
