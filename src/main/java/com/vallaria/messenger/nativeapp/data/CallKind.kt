/*
 * Audio or video call type with its raw string. from() maps "video" in any letter case to VIDEO,
 * and null or any other value to AUDIO.
 */
package com.vallaria.messenger.nativeapp.data

enum class CallKind(val raw: String) {
    AUDIO("audio"),
    VIDEO("video");

    companion object {
        fun from(raw: String?): CallKind =
            if (raw.equals("video", ignoreCase = true)) VIDEO else AUDIO
    }
}
