package com.vallaria.messenger.nativeapp.ui

internal class RoomChatHideRoomToggle(
    private val onHideRoom: (Boolean) -> Unit,
) : (Boolean) -> Unit {
  // The switch reports visibility; the callback expects the hidden flag.
  override fun invoke(visible: Boolean) = onHideRoom(!visible)
}
