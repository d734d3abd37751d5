/*
 * Supplies the content of a lazy list as a callable object, emitting one full-width white text row
 * per contact, in list order, where tapping a row passes that contact to the forward callback.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class ForwardToListBuilder(
    private val contacts: List<ContactBuddy>,
    private val onForwardTo: (ContactBuddy) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Rows are keyed by contact id, so ids must be unique within the list; the click lambda is
        // remembered per callback and contact, so it is reused until either of them changes.
        scope.items(
            contacts,
            key = { it.id }
        ) { c ->
            Text(
                text = c.displayName,
                color = Color.White,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(onForwardTo, c) { { onForwardTo(c) } })
                    .padding(12.dp)
            )
        }
    }
}
