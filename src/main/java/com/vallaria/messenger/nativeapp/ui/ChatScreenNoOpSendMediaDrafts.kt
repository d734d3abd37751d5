/*
 * A callback that accepts a list of ChatMediaDraft values and does nothing with it.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMediaDraft

val ChatScreenNoOpSendMediaDrafts: (List<ChatMediaDraft>) -> Unit = {}
