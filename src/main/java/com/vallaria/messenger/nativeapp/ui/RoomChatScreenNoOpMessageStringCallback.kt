/*
 * Callback taking a message and a scope string that ignores both, for slots that need a
 * (RoomMessage, String) handler doing nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal object RoomChatScreenNoOpMessageStringCallback : (RoomMessage, String) -> Unit {
  override fun invoke(
      msg: RoomMessage,
      scope: String,
  ) = Unit
}
