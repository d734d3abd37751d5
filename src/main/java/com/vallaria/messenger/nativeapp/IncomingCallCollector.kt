/*
 * Reacts to changes in the incoming one-to-one call by setting whether the incoming screen shows,
 * running the ringtone, and showing or cancelling the call notification. The screen shows only for
 * a non-null call while no call is active.
 */
package com.vallaria.messenger.nativeapp

import android.app.Application
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.IncomingCallInfo
import com.vallaria.messenger.nativeapp.push.YoyoNotificationHelper
import kotlinx.coroutines.flow.FlowCollector

internal class IncomingCallCollector(private val viewModel: AppViewModel) : FlowCollector<IncomingCallInfo?> {
            override suspend fun emit(call: IncomingCallInfo?) {
                val shouldShow = call != null && viewModel._activeCall.value == null
                viewModel._showIncoming.value = shouldShow
                if (shouldShow) {
                    viewModel.startRingtone()
                    // A system notification is posted only when the app is in the background; in
                    // the foreground only the screen and ringtone are used.
                    if (!viewModel.appInForeground) {
                        val privacySettings = viewModel._privacySettings.value
                        // Missing privacy settings count as allowing call notifications.
                        if (privacySettings == null || privacySettings.notifyCalls) {
                            call?.let {
                                YoyoNotificationHelper.showIncomingCall(
                                    viewModel.getApplication<Application>(), it.fromId, it.fromName,
                                    it.callType == CallKind.VIDEO, it.fromYahooId
                                )
                            }
                        }
                    }
                } else {
                    viewModel.stopRingtone()
                    // A call that arrives during an active call also ends up here, so its ringtone
                    // stops and any notification for that caller is cancelled.
                    call?.let { YoyoNotificationHelper.cancelCall(viewModel.getApplication<Application>(), it.fromId) }
                }
            }
        }
