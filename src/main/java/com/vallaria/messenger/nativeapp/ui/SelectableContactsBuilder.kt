/*
 * Supplies lazy list content that shows contacts as tappable full-width rows keyed by id; tapping
 * one forwards all selected messages to that contact in a single call, then clears the forward
 * picker flag and calls exitSelection with the four shared states.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.RoomMessage

/**
 * The messages to forward are the list given at construction, not derived from selectedIds, so a
 * builder forwards that list even if the selection changes later; the MutableState parameters are
 * the caller's objects, so writes on click reach wherever they are read.
 */
internal class SelectableContactsBuilder(
    private val contacts: List<ContactBuddy>,
    private val onForwardMany: (List<RoomMessage>, ContactBuddy) -> Unit,
    private val selectedForwardable: List<RoomMessage>,
    private val showBatchForwardPicker: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Int>>,
    private val showBatchDeleteConfirm: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    /**
     * Unlike ForwardToListBuilder, the click lambda here is not remembered, so each recomposition
     * of a row builds a new one.
     */
    override fun invoke(scope: LazyListScope) {
        // On tap the forward call runs first, then the picker flag is set to false, then
        // exitSelection receives selection mode, ids, delete confirmation and picker states; the
        // picker flag is thus handled twice.
        scope.items(
            contacts,
            key = { it.id }
        ) { c ->
            Text(
                text = c.displayName,
                color = Color.White,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = {
                            onForwardMany(
                                selectedForwardable,
                                c
                            )
                            setShowBatchForwardPicker(
                                showBatchForwardPicker,
                                false
                            )
                            exitSelection(
                                selectionMode,
                                selectedIds,
                                showBatchDeleteConfirm,
                                showBatchForwardPicker
                            )
                        }
                    )
                    .padding(12.dp)
            )
        }
    }
}
