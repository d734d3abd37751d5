/*
 * Draws a per-scope chat wallpaper and provides the screens for picking one and for choosing the
 * app theme. ChatWallpaperBackground asks the shared ChatWallpaperStore which kind of wallpaper
 * the scope uses. It then paints the theme chat brush, a preset brush, or a dimmed custom image.
 * ChatWallpaperPickerScreen writes choices back to the same store: the default, a preset id, or
 * image bytes read from the system picker on the IO dispatcher. Both composables cache the kind
 * keyed on the store's revision and the scope, so a store change seen through revision causes a
 * fresh lookup. WallpaperCard is the shared tile for picker options, and AppearanceSettingsScreen
 * only reports the tapped theme mode through its callback.
 */
package com.vallaria.messenger.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.vallaria.messenger.nativeapp.data.ChatWallpaperKind
import com.vallaria.messenger.nativeapp.data.ChatWallpaperPreset
import com.vallaria.messenger.nativeapp.data.ChatWallpaperScope
import com.vallaria.messenger.nativeapp.data.ChatWallpaperStore
import com.vallaria.messenger.nativeapp.ui.theme.AppThemeMode
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleDeep
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleGlow
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import com.vallaria.messenger.nativeapp.ui.theme.yoyoScreenBackground
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fills all of its space with the scope's wallpaper. Each branch that cannot resolve its data (a
 * preset id with no match, or a custom kind with no file path) falls back to palette.chatBrush, so
 * the area is never left blank.
 */
@Composable
fun ChatWallpaperBackground(
    scope: ChatWallpaperScope,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // remember has no keys here, so the store fetched on first composition is reused for as long
    // as this call stays in the composition.
    val store = remember { ChatWallpaperStore.get(context) }
    // Revision is read only so it can key the remember below. When the value differs from the last
    // composition, store.kind is called again instead of reusing the cached kind.
    val revision = store.revision
    val palette = LocalYoyoColors.current
    val kind = remember(revision, scope) { store.kind(scope) }
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (kind) {
            ChatWallpaperKind.Default -> {
                Box(modifier = Modifier.fillMaxSize().background(palette.chatBrush))
            }
            is ChatWallpaperKind.Preset -> {
                // The lookup is by id and may return null, for example when a stored id matches no
                // entry in the preset list. That case draws the default brush.
                val preset = ChatWallpaperPreset.preset(kind.id)
                if (preset != null) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(preset.brush()),
                    )
                } else {
                    Box(modifier = Modifier.fillMaxSize().background(palette.chatBrush))
                }
            }
            ChatWallpaperKind.Custom -> {
                // The path is read on every composition of this branch rather than being
                // remembered, so it follows whatever the store currently reports for the scope.
                val path = store.customFilePath(scope)
                if (path != null) {
                    // Crop scales the image to cover the whole box and trims whatever overflows
                    // the box's aspect ratio, so no empty bars appear around it.
                    AsyncImage(
                        model = File(path),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // Dim the custom image so chat bubbles stay readable
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.18f)),
                    )
                } else {
                    Box(modifier = Modifier.fillMaxSize().background(palette.chatBrush))
                }
            }
        }
    }
}

@Composable
fun ChatWallpaperPickerScreen(
    scope: ChatWallpaperScope,
    title: String = "Chat wallpaper / خلفية الشات",
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val store = remember { ChatWallpaperStore.get(context) }
    val revision = store.revision
    val kind = remember(revision, scope) { store.kind(scope) }
    val palette = LocalYoyoColors.current
    val banner = remember { mutableStateOf<String?>(null) }
    // Stays true while a picked image is being read and stored. The upload card shows a spinner in
    // place of its icon and ignores taps while it is set.
    val saving = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // GetContent opens the system content picker for a MIME type. A cancelled pick delivers a null
    // Uri, which returns before any state changes.
    val gallery = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        saving.value = true
        // The image is read and saved off the main thread, so the saving spinner shows meanwhile.
        coroutineScope.launch {
            val saved = withContext(Dispatchers.IO) {
                // runCatching turns any exception from opening, reading or storing into false. A
                // null stream gives null bytes, and the && short-circuit means setCustomImageBytes
                // is only called with real bytes.
                runCatching {
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    bytes != null && store.setCustomImageBytes(bytes, scope)
                }.getOrDefault(false)
            }
            // After withContext returns, the code runs again on the composition scope's
            // dispatcher, so the state writes here happen off the IO thread.
            saving.value = false
            // The coroutine belongs to rememberCoroutineScope, so leaving the screen cancels it,
            // and these updates are then skipped.
            banner.value = if (saved) "Custom wallpaper saved" else "Could not save image"
        }
    }

    Column(modifier = Modifier.fillMaxSize().yoyoScreenBackground()) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = palette.textPrimary)
            }
            Text(title, color = palette.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            "Choose a subtle background for this conversation. Wallpapers are per-chat (peer or room).",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = palette.textSecondary,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Two fixed columns. weight(1f) gives the grid the height left below the header and hint
        // text, so only the grid scrolls.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each card marks itself selected by comparing the cached kind with the value it
            // represents. At most one card matches, because kind holds a single value.
            item {
                val selected = kind == ChatWallpaperKind.Default
                WallpaperCard(
                    title = "Default",
                    selected = selected,
                    preview = {
                        Box(modifier = Modifier.fillMaxSize().background(palette.chatBrush))
                    },
                    onClick = {
                        store.setDefault(scope)
                        banner.value = "Using default background"
                    },
                )
            }
            // Keys are preset ids, so ids in ChatWallpaperPreset.All must be unique; a lazy grid
            // rejects duplicate keys.
            items(ChatWallpaperPreset.All, key = { it.id }) { preset ->
                val selected = kind == ChatWallpaperKind.Preset(preset.id)
                // The preset card compares kind with a Preset built from this card's id, then
                // writes that id to the store for this scope on tap.
                WallpaperCard(
                    title = "${preset.title} ${preset.titleAr}",
                    selected = selected,
                    preview = {
                        Box(modifier = Modifier.fillMaxSize().background(preset.brush()))
                    },
                    onClick = {
                        store.setPreset(preset.id, scope)
                        banner.value = "Wallpaper applied"
                    },
                )
            }
            // Spanning maxLineSpan puts the upload card on its own full-width row after the
            // presets, whether the preset count is odd or even.
            item(span = { GridItemSpan(maxLineSpan) }) {
                val customSelected = kind == ChatWallpaperKind.Custom
                WallpaperCard(
                    title = "Upload image\nرفع صورة",
                    selected = customSelected,
                    preview = {
                        Box(
                            modifier = Modifier.fillMaxSize().background(YoyoPurpleSoft.copy(alpha = 0.25f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (saving.value) {
                                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = YoyoPurpleGlow, strokeWidth = 2.dp)
                            } else {
                                Icon(
                                    Icons.Filled.AddPhotoAlternate,
                                    contentDescription = null,
                                    modifier = Modifier.size(36.dp),
                                    tint = YoyoPurpleGlow,
                                )
                            }
                        }
                    },
                    onClick = {
                        if (!saving.value) {
                            // Reached only when no save is running, so a tap during a save does
                            // not open a second picker.
                            gallery.launch("image/*")
                        }
                    },
                )
            }
        }
    }
}

/**
 * Shared tile for every picker option. The preview content is supplied by the caller, and this
 * function adds only the frame, the selection mark and the title.
 */
@Composable
internal fun WallpaperCard(
    title: String,
    selected: Boolean,
    preview: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    val palette = LocalYoyoColors.current
    Column(modifier = Modifier.clickable(onClick = onClick)) {
        // The box is full width with height equal to width divided by 1.35, so a 135dp wide card
        // is 100dp tall. Clipping comes before the border so the preview stays inside the rounded
        // corners. A selected card gets a 2.5dp purple border in place of the 1dp stroke.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.35f)
                .clip(RoundedCornerShape(14.dp))
                .border(
                    if (selected) 2.5.dp else 1.dp,
                    if (selected) YoyoPurpleSoft else palette.stroke,
                    RoundedCornerShape(14.dp),
                ),
        ) {
            // The preview is drawn first, so the check mark composed after it sits on top, in the
            // top-end corner.
            preview()
            if (selected) {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .background(YoyoPurpleDeep, CircleShape),
                    tint = YoyoPurpleGlow,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // Two lines fit the two-line upload label, and longer titles are cut at two lines.
        Text(
            text = title,
            color = palette.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
        )
    }
}

/**
 * Holds no state of its own. The highlight only moves when the caller passes the new mode back in
 * as themeMode after onThemeModeChange.
 */
@Composable
fun AppearanceSettingsScreen(
    themeMode: AppThemeMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    onBack: () -> Unit,
) {
    val palette = LocalYoyoColors.current
    // Each Triple holds the mode, its icon and a title/subtitle pair. The list order is the
    // on-screen order.
    val options = listOf(
        Triple(AppThemeMode.SYSTEM, Icons.Filled.PhoneAndroid, "System / النظام" to "Match device appearance"),
        Triple(AppThemeMode.LIGHT, Icons.Filled.LightMode, "Light / فاتح" to "Soft lilac surfaces, purple accents"),
        Triple(AppThemeMode.DARK, Icons.Filled.DarkMode, "Dark / داكن" to "Deep violet night theme"),
    )
    Column(
        modifier = Modifier.fillMaxSize().yoyoScreenBackground().padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = palette.textPrimary)
            }
            Text("Appearance / المظهر", color = palette.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Light uses soft lilac surfaces with YOYO purple accents. Dark keeps the violet night look. System follows the device.",
            color = palette.textSecondary,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(16.dp))
        options.forEach { (mode, icon, labels) ->
            val selected = themeMode == mode
            // The whole row is the tap target. It reports its mode even when that mode is already
            // selected, so the callback can receive the current value again.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (selected) palette.surfaceElevated else palette.card)
                    .border(1.dp, if (selected) YoyoPurpleSoft else palette.stroke, RoundedCornerShape(16.dp))
                    .clickable { onThemeModeChange(mode) }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = YoyoPurpleSoft)
                Spacer(Modifier.size(14.dp))
                // weight(1f) lets the labels take the free width and pushes the selected check
                // icon to the row's end.
                Column(Modifier.weight(1f)) {
                    Text(labels.first, color = palette.textPrimary, fontWeight = FontWeight.SemiBold)
                    Text(labels.second, color = palette.textSecondary, fontSize = 12.sp)
                }
                if (selected) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = YoyoPurpleSoft)
                }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
