/*
 * Draws one lazy-grid cell of wallpaper controls for a single chat scope: a gallery button, an
 * optional custom-image card, a reset button and a status line. It only reads the current
 * wallpaper from `kind`; changes go out through `gallery`, which starts the image picker, and
 * through `store.setDefault`. `saving` and `banner` are shared `MutableState` values, so reading
 * them here recomposes the cell whenever the caller or the reset action changes them. `kind` is a
 * plain parameter, so the custom card and the reset button's enabled state only change when the
 * caller passes a new kind.
 */
package com.vallaria.messenger.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.vallaria.messenger.nativeapp.data.ChatWallpaperKind
import com.vallaria.messenger.nativeapp.data.ChatWallpaperScope
import com.vallaria.messenger.nativeapp.data.ChatWallpaperStore
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurple
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import java.io.File

/** Gallery picker button, current custom image preview, reset action and status banner. */
@Composable
internal fun LazyGridItemScope.ChatWallpaperPickerItem(
    kind: ChatWallpaperKind,
    palette: YoyoPalette,
    saving: MutableState<Boolean>,
    gallery: ManagedActivityResultLauncher<String, Uri>,
    store: ChatWallpaperStore,
    scope: ChatWallpaperScope,
    banner: MutableState<String?>,
) {
                // The column fixes the vertical order: pick button, custom card (only for Custom),
                // reset button, optional banner, then bottom spacing.
                Column {
                    Button(
                        onClick = { gallery.launch("image/*") },
                        enabled = !saving.value,
                        colors = ButtonDefaults.buttonColors(containerColor = YoyoPurple),
                        shape = RoundedCornerShape(16.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (saving.value) "Saving…" else "Choose from gallery") }
                    // The card appears only for the Custom kind. For Default and any other kind,
                    // the pick button is followed directly by the spacer before reset.
                    if (kind is ChatWallpaperKind.Custom) {
                        Spacer(Modifier.height(12.dp))
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .background(palette.card)
                                .border(1.dp, palette.stroke, RoundedCornerShape(16.dp))
                                .padding(12.dp),
                        ) {
                            // When `customFilePath` returns null, the thumbnail and its spacer are
                            // skipped and only the text column is shown. Otherwise the file is
                            // loaded into a 52 dp cropped square.
                            store.customFilePath(scope)?.let { path ->
                                AsyncImage(
                                    model = File(path),
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .size(52.dp)
                                        .clip(RoundedCornerShape(10.dp)),
                                )
                                Spacer(Modifier.size(10.dp))
                            }
                            Column {
                                Text("Custom image / صورة مخصصة", color = palette.textPrimary, fontWeight = FontWeight.SemiBold)
                                Text("Applied to this chat only", color = palette.textSecondary, fontSize = 12.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Reset writes the default wallpaper for this scope to the store and then sets
                    // the banner text. It is disabled when `kind` is already Default.
                    TextButton(
                        onClick = {
                            store.setDefault(scope)
                            banner.value = "Wallpaper reset"
                        },
                        enabled = kind !is ChatWallpaperKind.Default,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Reset to default", color = palette.textSecondary) }
                    // The banner shows while `banner.value` is non-null. Nothing in this cell
                    // clears it, so it stays until something else sets it to null.
                    banner.value?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = YoyoPurpleSoft, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(16.dp))
                }
}
