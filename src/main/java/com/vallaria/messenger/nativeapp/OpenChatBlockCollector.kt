/*
 * Collects alert strings: each one becomes the error message, and block alerts also raise flags on
 * the open chat.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

/** Applies "you're blocked" / "you blocked them" alerts to the open chat. */
internal class OpenChatBlockCollector(
    private val model: AppViewModel,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        model._errorMessage.value = value
        // With no open chat the alert is still shown; only the flag update is skipped.
        val current = model._openChat.value ?: return
        val blockedByPeer = value.contains("blocked you", ignoreCase = true)
        val blockedByMe = value.contains("You blocked", ignoreCase = true)
        // Matching ignores case, and flags are only raised, never cleared; "User blocked you" sets
        // blockedByPeer and keeps blocked unchanged.
        if (blockedByPeer || blockedByMe) {
            model._openChat.value = current.copy(
                blocked = if (blockedByMe) true else current.blocked,
                blockedByPeer = if (blockedByPeer) true else current.blockedByPeer,
            )
        }
    }
}
