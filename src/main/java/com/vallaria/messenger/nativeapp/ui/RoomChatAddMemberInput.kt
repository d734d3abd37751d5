/*
 * Writes each text-field value straight into the shared add-member input state, unchanged.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class RoomChatAddMemberInput(
    private val addMemberYahooId: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(yahooId: String) {
    setAddMemberYahooId(addMemberYahooId, yahooId)
  }
}
