/*
 * Clears the search by passing an empty query to onQueryChange, and holds no state itself.
 */
package com.vallaria.messenger.nativeapp.ui

internal class ChatListSearchBarClearAction(
    private val onQueryChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onQueryChange("")
    }
}
