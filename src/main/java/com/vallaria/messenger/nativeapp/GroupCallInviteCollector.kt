/*
 * Drives the ringtone from group call invite changes: a new non-silent invite starts it, and a
 * cleared invite stops it.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.socket.SocketService
import kotlinx.coroutines.flow.FlowCollector

internal class GroupCallInviteCollector(private val viewModel: AppViewModel) : FlowCollector<SocketService.GroupCallInvite?> {
            override suspend fun emit(invite: SocketService.GroupCallInvite?) {
                if (invite == null) {
                    // A cleared group invite leaves the ringtone on while a one-to-one incoming
                    // call is still pending on the socket.
                    if (viewModel.socket.incomingCall.value == null) {
                        viewModel.stopRingtone()
                    }
                } else if (!invite.silent) {
                    viewModel.startRingtone()
                }
            }
        }
