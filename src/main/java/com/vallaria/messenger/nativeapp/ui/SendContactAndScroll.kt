/*
 * Handles picking a contact in the share-contact picker. It first passes the timeline items,
 * coroutine scope, list state and scroll flags to markOutgoingSendScroll. It then sends the chosen
 * contact through onSendContact and closes the picker.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy

import kotlinx.coroutines.CoroutineScope

internal class SendContactAndScroll(
    private val onSendContact: (ContactBuddy) -> Unit,
    private val contact: ContactBuddy,
    private val timelineItems: List<ChatTimelineItem<ChatMessage>>,
    private val scope: CoroutineScope,
    private val forceScrollOnOutgoing: MutableState<Boolean>,
    private val stickToBottom: MutableState<Boolean>,
    private val showNewMsgChip: MutableState<Boolean>,
    private val listState: LazyListState,
    private val suppressNearBottomWrite: MutableState<Boolean>,
    private val showShareContactPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This runs before onSendContact, so the scroll state is prepared ahead of the outgoing
        // message rather than after it.
        markOutgoingSendScroll(
            timelineItems = timelineItems,
            scope = scope,
            forceScrollOnOutgoing = forceScrollOnOutgoing,
            stickToBottom = stickToBottom,
            showNewMsgChip = showNewMsgChip,
            listState = listState,
            suppressNearBottomWrite = suppressNearBottomWrite
        )
        onSendContact(contact)
        // The picker closes only after onSendContact returns; if that call throws, the picker
        // stays open.
        showShareContactPicker.value = false
    }
}
