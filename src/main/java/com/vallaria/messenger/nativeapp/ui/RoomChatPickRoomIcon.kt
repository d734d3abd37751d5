package com.vallaria.messenger.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class RoomChatPickRoomIcon(
    private val roomIconPicker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
  override fun invoke() {
    // The MIME pattern limits the picker to images of any subtype.
    roomIconPicker.launch("image/*")
  }
}
