/*
 * Draws a full-screen, nearly opaque overlay that announces an incoming call, showing the caller's
 * avatar, name and call type from an IncomingCallInfo. Below these are Decline and Accept buttons
 * that only forward their clicks to the caller-supplied callbacks. The composable keeps no state
 * of its own. Showing or removing it is left to whoever hosts it.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.IncomingCallInfo
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleDeep
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import com.vallaria.messenger.nativeapp.ui.theme.YoyoTextSecondary

/**
 * Every shown value comes from the parameters, so recomposing with a different info redraws the
 * screen. avatarUrl defaults to null and is passed unchanged to CallAvatar.
 */
@Composable
fun IncomingCallOverlay(
    info: IncomingCallInfo,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    avatarUrl: String? = null,
) {
    // fillMaxSize with a background at 0.96 alpha covers the whole parent while leaving underlying
    // content faintly visible. contentAlignment centres the column both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(YoyoPurpleDeep.copy(alpha = 0.96f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("YOYO", color = YoyoPurpleSoft, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(20.dp))
            // CallAvatar is given the caller's name together with avatarUrl and a fixed 110 dp
            // size.
            CallAvatar(info.fromName, avatarUrl, 110.dp)
            Spacer(Modifier.height(16.dp))
            Text(info.fromName, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // Only CallKind.VIDEO selects the video wording, and every other CallKind value falls
            // through to the voice text.
            Text(
                if (info.callType == CallKind.VIDEO) "Incoming video call" else "Incoming voice call",
                color = YoyoTextSecondary,
            )
            Spacer(Modifier.height(40.dp))
            // Each button has a fixed 120 by 52 dp size, and SpaceEvenly spreads the width left
            // inside the 40 dp side padding around the two buttons.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Decline sits on the left and Accept on the right, each with its own fixed
                // container colour.
                Button(
                    onClick = onDecline,
                    modifier = Modifier.size(120.dp, 52.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                ) {
                    Text("Decline", color = Color.White, fontWeight = FontWeight.Bold)
                }
                Button(
                    onClick = onAccept,
                    modifier = Modifier.size(120.dp, 52.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF43A047)),
                ) {
                    Text("Accept", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
