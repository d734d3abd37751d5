package com.vallaria.messenger.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.MediaUrl
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft

/** The emoji picker's sections. */
internal val EMOJI_CATEGORIES: List<EmojiCategory> = listOf(
    EmojiCategory("smileys", "😀", "Smileys", listOf(
        "😀", "😃", "😄", "😁", "😆", "😅", "😂", "🤣", "😊", "😇", "🙂", "😉", "😍", "🥰", "😘", "😋",
        "😜", "🤪", "😎", "🤩", "🥳", "😏", "😒", "😞", "😔", "😟", "😕", "🙁", "😢", "😭", "😤", "😠",
        "😡", "🤯", "😳", "🥺", "😱", "😨", "🤗", "🤔", "🤭", "🤫", "😶", "😐", "🙄", "😴", "🤤", "😷",
    )),
    EmojiCategory("gestures", "👍", "Gestures", listOf(
        "👍", "👎", "👌", "✌️", "🤞", "🤟", "🤘", "👏", "🙌", "👐", "🙏", "🤝", "💪", "👋", "🤙", "👀",
    )),
    EmojiCategory("hearts", "❤️", "Hearts", listOf(
        "❤️", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "💔", "❣️", "💕", "💞", "💓", "💗", "💖", "💘",
    )),
    EmojiCategory("nature", "🐶", "Animals & nature", listOf(
        "🐶", "🐱", "🐭", "🐰", "🦊", "🐻", "🐼", "🐨", "🐯", "🦁", "🐮", "🐸", "🐵", "🐔", "🐧", "🦋",
        "🌸", "🌹", "🌻", "🌈", "☀️", "🌙", "⭐", "🔥",
    )),
    EmojiCategory("food", "🍕", "Food", listOf(
        "🍎", "🍓", "🍉", "🍌", "🍒", "🍑", "🍍", "🥑", "🍔", "🍟", "🍕", "🌮", "🍣", "🍩", "🍰", "☕",
    )),
    EmojiCategory("activity", "⚽", "Activities", listOf(
        "⚽", "🏀", "🏈", "🎾", "🎮", "🎲", "🎯", "🎵", "🎉", "🎁", "🎂", "🏆", "✈️", "🚗", "📷", "💡",
    )),
)

/**
 * The panel under the composer: emoji (recent first) typed into the message through [onPickEmoji],
 * and the sticker packs sent through [onSendSticker]. The last tab adds a sticker from a picture;
 * a long press on a sticker offers to delete it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatEmojiStickerPanel(
    recentEmojis: List<String>,
    onPickEmoji: (String) -> Unit,
    stickerPacks: List<StickerPackUi>,
    stickerCreating: Boolean,
    onSendSticker: (String) -> Unit,
    onCreateSticker: (ByteArray, String, String) -> Unit,
    onDeleteMySticker: (StickerUi) -> Unit,
) {
    val yc = LocalYoyoColors.current
    val context = LocalContext.current
    val tab = remember { mutableIntStateOf(0) }
    val confirmDelete = remember { mutableStateOf<StickerUi?>(null) }
    val stickerPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            ?: return@rememberLauncherForActivityResult
        val mime = context.contentResolver.getType(uri) ?: "image/png"
        onCreateSticker(bytes, "sticker.${mime.substringAfter('/', "png")}", mime)
    }
    // Tab 0 is emoji, then one tab per pack; with none yet, an empty tab of my own offers "Add sticker".
    val packs = stickerPacks.ifEmpty { listOf(StickerPackUi("mine", "", emptyList())) }
    val tabs = listOf("😀") + packs.map { it.title.ifBlank { "Stickers" } }
    val selected = tab.intValue.coerceIn(0, tabs.lastIndex)
    Column(Modifier.fillMaxWidth().height(280.dp).background(yc.surface)) {
        PrimaryScrollableTabRow(selectedTabIndex = selected, containerColor = Color.Transparent, edgePadding = 8.dp) {
            tabs.forEachIndexed { i, title ->
                Tab(selected = selected == i, onClick = { tab.intValue = i }, text = { Text(title, maxLines = 1) })
            }
        }
        if (selected == 0) {
            LazyVerticalGrid(columns = GridCells.Adaptive(44.dp), modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp)) {
                if (recentEmojis.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("Recent", color = yc.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(4.dp))
                    }
                    items(recentEmojis.size) { index -> RecentEmojiContent(recentEmojis, onPickEmoji)(this, index) }
                }
                EMOJI_CATEGORIES.forEach { category ->
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("${category.icon} ${category.title}", color = yc.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(4.dp))
                    }
                    items(category.emojis) { emo ->
                        Text(
                            emo,
                            fontSize = 26.sp,
                            modifier = Modifier.padding(4.dp).clickable(onClick = remember(onPickEmoji, emo) { EmojiClickAction(onPickEmoji, emo) }),
                        )
                    }
                }
            }
        } else {
            val pack = packs[selected - 1]
            LazyVerticalGrid(columns = GridCells.Adaptive(76.dp), modifier = Modifier.fillMaxSize().padding(6.dp)) {
                items(pack.stickers, key = { it.id }) { sticker ->
                    YoyoAsyncImage(
                        model = MediaUrl.resolve(sticker.url) ?: sticker.url,
                        contentDescription = sticker.label.ifBlank { null },
                        modifier = Modifier
                            .padding(4.dp)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .combinedClickable(
                                onClick = StickerUrlPick(onSendSticker, sticker),
                                onLongClick = StickerDeleteRequest(sticker, confirmDelete),
                            ),
                        contentScale = ContentScale.Fit,
                        thumbnailMaxPx = 240,
                    )
                }
                item {
                    Box(
                        modifier = Modifier
                            .padding(4.dp)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(YoyoPurpleSoft.copy(alpha = 0.2f))
                            .clickable(enabled = !stickerCreating) { stickerPicker.launch("image/*") },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (stickerCreating) {
                            CircularProgressIndicator(Modifier.size(24.dp), color = YoyoPurpleSoft, strokeWidth = 2.dp)
                        } else {
                            Icon(Icons.Default.Add, contentDescription = "Add sticker", tint = YoyoPurpleSoft)
                        }
                    }
                }
            }
        }
    }
    confirmDelete.value?.let { sticker ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            title = { Text("Delete sticker? / حذف الملصق؟") },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteMySticker(sticker)
                    confirmDelete.value = null
                }) { Text("Delete", color = yc.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text("Cancel") } },
        )
    }
}
