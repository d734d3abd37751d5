package com.vallaria.messenger.nativeapp.data

/**
 * Музыка поверх истории: либо звук из библиотеки по [soundId], либо ссылка [musicUrl].
 */
data class StoryMusicSelection(
    val soundId: Int? = null,
    val musicUrl: String? = null,
    val musicMime: String? = null,
    val title: String? = null,
    val artist: String? = null,
    val muteOriginalAudio: Boolean = true,
    val enabled: Boolean = true,
) {
    /**
     * A blank musicUrl counts as no music, but any soundId counts.
     */
    val hasMusic: Boolean get() = soundId != null || !musicUrl.isNullOrBlank()
}
