/*
 * Mutes a contact through the API, passes the returned prefs to the socket's contact groups and
 * emits the change, then updates the open chat if it shows this contact. Any exception becomes the
 * error message.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ContactBuddy
import java.time.Instant

internal suspend fun muteContact(
    durationMs: Long?,
    model: AppViewModel,
    buddy: ContactBuddy,
) {
    try {
        // A null duration gives no end time and sets the clear flags; 3600000 gives an ISO-8601
        // instant one hour ahead.
        val until = durationMs
            ?.let { Instant.now().plusMillis(it).toString() }
        val prefs = model.api.setContactPrefs(
            contactUserId = buddy.id,
            muted = true,
            mutedUntil = until,
            clearMute = durationMs == null,
        )
        model.socket.setContactGroups(prefs)
        model.socket.emitSetContactPref(
            buddy.id,
            muted = true,
            mutedUntil = until,
            clearMutedUntil = durationMs == null,
        )
        val updated = buddy.copy(muted = true, mutedUntil = until)
        if (model._openChat.value?.id == buddy.id) model._openChat.value = updated
    } catch (e: Exception) {
        model._errorMessage.value = e.message
    }
}
