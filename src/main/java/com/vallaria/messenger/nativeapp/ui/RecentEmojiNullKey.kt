/*
 * Ignores its argument and returns null for every item it is given.
 */
package com.vallaria.messenger.nativeapp.ui

private object RecentEmojiNullKey : Function1<Any, Nothing?> {
        override fun invoke(item: Any) = null
}
