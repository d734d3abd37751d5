/*
 * Flips a buddy's selection from the captured checked value: true removes its id, and false
 * appends it without checking whether it is already present.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.vallaria.messenger.nativeapp.data.ContactBuddy

private class ToggleBuddySelection(
  private val checked: Boolean,
  private val selectedIds: SnapshotStateList<Int>,
  private val buddy: ContactBuddy,
) : Function0<Unit> {
  override fun invoke() {
    if (checked) {
      this.selectedIds.remove(this.buddy.id)
    } else {
      this.selectedIds.add(this.buddy.id)
    }
  }
}
