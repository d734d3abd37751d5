/*
 * Launches shareMessageAndToast for one message inside the given coroutine scope. It passes along
 * the menu state, the context and the current user's ID, which may be null.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatScreenMenuLaunchAction(
    private val scope: CoroutineScope,
    private val menuMsg: MutableState<ChatMessage?>,
    private val context: Context,
    private val msg: ChatMessage,
    private val myUserId: Int?,
) : () -> Unit {
    override fun invoke() {
        // invoke returns once the coroutine is started; shareMessageAndToast runs later,
        // within scope.
        scope.launch {
            shareMessageAndToast(menuMsg, context, msg, myUserId)
        }
    }
}
