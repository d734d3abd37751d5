/*
 * Sends the contacts whose ids are selected, in the contacts list's order rather than the order
 * they were selected; an empty selection sends an empty list.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.vallaria.messenger.nativeapp.data.ContactBuddy

private class ShareSelectedContacts(
  private val onSend: Function1<List<ContactBuddy>, Unit>,
  private val contacts: List<ContactBuddy>,
  private val selectedIds: SnapshotStateList<Int>,
) : Function0<Unit> {
  override fun invoke() {
    onSend.invoke(this.contacts.filter { c ->
      c.id in this.selectedIds
    })
  }
}
