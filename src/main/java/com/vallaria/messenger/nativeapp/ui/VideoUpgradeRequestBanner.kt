/*
 * Shows an incoming request to switch a call to video as a card just under the status bar. The
 * card has the caller's name, a second smaller line in Arabic and two buttons of equal width.
 * Nothing here removes or hides the banner. Each button passes its click straight to the caller's
 * onAccept or onDecline.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.socket.SocketService
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleDeep
import com.vallaria.messenger.nativeapp.ui.theme.YoyoTextSecondary

/**
 * The peer asks to turn the voice call into video. Holds no state: the caller removes the banner
 * once onAccept or onDecline has run.
 */
@Composable
fun VideoUpgradeRequestBanner(
    request: SocketService.VideoUpgradeRequest,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The modifier order sets the layout. The first padding comes after statusBarsPadding and
    // before background, so it leaves a 16 dp margin around the card. The second padding comes
    // after background, so it spaces the text 16 dp inside the rounded fill. The fill is
    // YoyoPurpleDeep at 0.95 alpha, so whatever lies underneath shows through faintly.
    Column(
        modifier = modifier
            .statusBarsPadding()
            .padding(16.dp)
            .fillMaxWidth()
            .background(YoyoPurpleDeep.copy(alpha = 0.95f), RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        // fromName is put into the line as it is, so an empty name leaves the line beginning with
        // a space.
        Text(
            "${request.fromName} wants to switch to video",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
        // This line uses the secondary text colour at 13 sp, so it reads as a subtitle under the
        // bold line.
        Text("يريد التحويل إلى مكالمة فيديو", color = YoyoTextSecondary, fontSize = 13.sp)
        // Adds 12 dp between the text and the button row.
        Spacer(Modifier.height(12.dp))
        // Decline sits on the start side and Accept on the end, as on the incoming-call overlay.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both buttons have weight 1f, so they split the row's width equally after the 12 dp
            // gap.
            Button(
                onClick = onDecline,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
            ) { Text("Decline", color = Color.White) }
            // onAccept runs as it is, and the banner does nothing more after the click.
            Button(
                onClick = onAccept,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF43A047)),
            ) { Text("Accept", color = Color.White) }
        }
    }
}
