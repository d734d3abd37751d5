/*
 * Takes a status code, a query and a list of recents, discards all three, and returns Unit.
 */
package com.vallaria.messenger.nativeapp.ui

private object ContactsScreenIgnoreSearchResults : (
    Int,
    String,
    List<Int>,
) -> Unit {
    override fun invoke(
        protocolStatus: Int,
        query: String,
        recents: List<Int>,
    ) = Unit
}
