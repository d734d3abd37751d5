/*
 * Fills a lazy list with one clickable text row per contact. Tapping a row stores that contact in
 * the shared selected state and clears the shared picking flag, which NewMessagePickOpenAction
 * sets to true.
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
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette

internal class NewMessageContactListContent(
    private val contacts: List<ContactBuddy>,
    private val yc: YoyoPalette,
    private val selected: MutableState<ContactBuddy?>,
    private val picking: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Rows are keyed by contact id so each row's state follows its contact when the list
        // changes. Duplicate ids would make the lazy list throw.
        scope.items(
            contacts.size,
            key = { index -> contacts[index].id }
        ) { index ->
            val buddy = contacts[index]
            Text(
                buddy.displayName,
                Modifier.fillMaxWidth()
                    .clickable {
                        // The selection is written before picking is cleared, both in the same
                        // click.
                        selected.value = buddy
                        picking.value = false
                    }
                    .padding(vertical = 10.dp),
                color = yc.textPrimary,
            )
        }
    }
}
