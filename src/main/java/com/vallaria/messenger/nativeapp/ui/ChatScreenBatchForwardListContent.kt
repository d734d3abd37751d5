/*
 * Builds the rows of a batch-forward target picker inside a lazy list, as a function of
 * LazyListScope that can be passed where list content is expected. It filters out the current chat
 * partner, then emits one full-width clickable text row per remaining contact, showing the display
 * name. Rows are keyed by contact id through ItemKeyAdapter and ContactIdKey. A tap builds a
 * ChatScreenBatchForwardAction from the selected messages, that row's contact and the shared
 * selection, picker and delete-confirm states.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class ChatScreenBatchForwardListContent(
    private val contacts: List<ContactBuddy>,
            private val buddy: ContactBuddy,
            private val onForwardMany: (List<ChatMessage>, ContactBuddy) -> Unit,
            private val selectedForwardable: List<ChatMessage>,
            private val showBatchForwardPicker: MutableState<Boolean>,
            private val selectionMode: MutableState<Boolean>,
            private val selectedIds: MutableState<Set<Int>>,
            private val showBatchDeleteConfirm: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
            // Every contact except the current chat partner can receive the forwarded messages
            val filtered = contacts.filter { it.id != buddy.id }
            // Count, key and content type all index into the same filtered list, so index i always
            // maps to the same contact. For example, contacts with ids 1, 2 and 3 and buddy id 2
            // give a count of 2 with keys 1 and 3. Ids must be unique here, because lazy lists
            // reject duplicate keys.
            scope.items(
                count = filtered.size,
                key = ItemKeyAdapter(ContactIdKey, filtered),
                contentType = ItemContentTypeAdapter(NullContentType, filtered)
            ) { targetIdx ->
                val target = filtered[targetIdx]
                // Each row's click passes that row's target, along with the selection and picker
                // states, to ChatScreenBatchForwardAction.
                Text(
                    text = target.displayName,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = ChatScreenBatchForwardAction(onForwardMany, selectedForwardable, target, showBatchForwardPicker, selectionMode, selectedIds, showBatchDeleteConfirm))
                        .padding(12.dp)
                )
            }
    }
}
