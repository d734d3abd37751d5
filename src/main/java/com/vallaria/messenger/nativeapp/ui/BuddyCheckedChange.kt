/*
 * Keeps a buddy's id in a shared selection list in step with a checkbox: true adds the id once,
 * false removes it.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class BuddyCheckedChange(
  private val selectedIds: SnapshotStateList<Int>,
  private val buddy: ContactBuddy,
) : Function1<Boolean, Unit> {
  override fun invoke(it: Boolean) {
    if (it) {
      // This guard stops duplicates.
      if (this.buddy.id !in this.selectedIds) {
        this.selectedIds.add(this.buddy.id)
      }
    } else {
      this.selectedIds.remove(this.buddy.id)
    }
  }
}
