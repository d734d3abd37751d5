/*
 * Maps a regex match to the exact text it matched.
 */
package com.vallaria.messenger.nativeapp.ui

import kotlin.text.MatchResult

private object MatchValue : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.value
}
