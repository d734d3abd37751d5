package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft

@Composable
internal fun tabColors(): NavigationBarItemColors = NavigationBarItemDefaults.colors(
    selectedIconColor      = LocalYoyoColors.current.textPrimary,
    selectedTextColor      = LocalYoyoColors.current.textPrimary,
    indicatorColor         = YoyoPurpleSoft.copy(alpha = if (LocalYoyoColors.current.isDark) 0.35f else 0.22f),
    unselectedIconColor    = LocalYoyoColors.current.textSecondary,
    unselectedTextColor    = LocalYoyoColors.current.textSecondary,
)

@Composable
private fun AppLockScreen(onUnlock: () -> Unit) {
    // Fixed dark background that ignores the theme, so the hard-coded white text below relies on
    // it staying dark.
    Surface(color = Color(0xFF12091C)) {
        Box(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars),
            contentAlignment = Alignment.Center,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("YOYO is locked", color = Color.White)
                Text("Unlock to view your chats", color = Color.White.copy(alpha = 0.7f),
                    modifier = Modifier.padding(top = 8.dp, bottom = 16.dp))
                // This screen keeps no lock state; it stays shown until the caller acts on
                // onUnlock.
                Button(onClick = onUnlock) { Text("Unlock") }
            }
        }
    }
}
