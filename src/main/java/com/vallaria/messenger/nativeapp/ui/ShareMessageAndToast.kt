package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * Clears the menu message, attempts to share the message externally,
 * and shows an error toast if sharing fails.
 */
internal suspend fun shareMessageAndToast(
    menuMsg: androidx.compose.runtime.MutableState<ChatMessage?>,
    context: android.content.Context,
    message: ChatMessage,
    currentUserId: Int?
) {
    // The menu is cleared before sharing, so it closes even when sharing fails.
    menuMsg.value = null
    // A failure's message is shown; a null message falls back to fixed text.
    runCatching { shareMessageExternally(context, message, currentUserId) }.onFailure { error ->
        android.widget.Toast.makeText(
            context,
            error.message ?: "Could not share this item",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}
