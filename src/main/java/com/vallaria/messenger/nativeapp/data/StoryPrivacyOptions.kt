package com.vallaria.messenger.nativeapp.data

/** Настройки видимости истории. */
data class StoryPrivacyOptions(
    val privacy: String = "contacts",
    val audienceIds: List<Int> = emptyList(),
) {
    /** Для режимов, кроме «все» и «контакты», нужна непустая аудитория. */
    val isAudienceValid: Boolean
        get() = privacy == "everyone" || privacy == "contacts" || audienceIds.isNotEmpty()
}
