/*
 * Fills a lazy list with one tappable text row per candidate, marks selected rows with a check
 * prefix, and toggles their ids in a shared selection list.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallaria.messenger.nativeapp.data.ContactBuddy

private class RootNavCandidatesList(
  private val candidates: List<ContactBuddy>,
  private val selected: SnapshotStateList<Int>,
) : (LazyListScope) -> Unit {
  override fun invoke(scope: LazyListScope) {
    scope.items(
      items = candidates,
    ) { buddy ->
      val on = buddy.id in selected
      // Membership is read while composing, so each row redraws when the list changes; with two
      // ids held, tapping an unselected row does nothing until one is deselected.
      Text(
        text = (if (on) "✓ " else "") + buddy.displayName,
        modifier = Modifier
          .fillMaxWidth()
          .clickable {
            // At most two candidates can be selected at once
            if (on) selected.remove(buddy.id)
            else if (selected.size < 2) selected.add(buddy.id)
          }
          .padding(12.dp),
      )
    }
  }
}
