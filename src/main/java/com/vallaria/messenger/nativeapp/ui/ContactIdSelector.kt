package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

private object ContactIdSelector : Function1<ContactBuddy, Any> {
  /**
   * Returns buddy.id, so buddies sharing an id give equal keys.
   */
  override fun invoke(buddy: ContactBuddy): Any = buddy.id
}
