/*
 * Fills a lazy list with one clickable text row per contact, showing each contact's display name;
 * clicking a row passes that contact to onForwardTo. The chat's own contact is left out.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class ChatScreenForwardListContent(
    private val contacts: List<ContactBuddy>,
    private val buddy: ContactBuddy,
    private val onForwardTo: (ContactBuddy) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Every contact except the one this chat is with
        val list = contacts.filter { it.id != buddy.id }
        // The rows have no key and are addressed by their index in the filtered list.
        lazyColumn.items(list.size) { i ->
            val c = list[i]
            Text(
                text = c.displayName,
                Modifier
                    .fillMaxWidth()
                    .clickable { onForwardTo(c) }
                    .padding(12.dp),
            )
        }
    }
}
