/*
 * Lets the user drag one existing sticker or text annotation across the media preview. Touch
 * positions become fractions of the display rectangle, the touched item is found by a proximity
 * test, and each drag step reports a whole new list through the matching callback.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal suspend fun PointerInputScope.mediaComposeGestures(
    display: Rect,
    tool: MediaEditorTool,
    emojis: List<EmojiAnno>,
    texts: List<TextAnno>,
    onEmojisChange: (List<EmojiAnno>) -> Unit,
    onTextsChange: (List<TextAnno>) -> Unit,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // Normalises the touch to 0..1 of the display, e.g. x=150 with left 50 and width 400 gives
        // 0.25; coerceAtLeast(1f) avoids dividing by zero for an empty rectangle.
        val dx = (down.position.x - display.left) / display.width.coerceAtLeast(1f)
        val dy = (down.position.y - display.top) / display.height.coerceAtLeast(1f)
        // Pick the topmost (last drawn) annotation near the touch point for the active tool
        val emojiIdx = if (tool == MediaEditorTool.Stickers) {
            emojis.indexOfLast { e -> abs(e.x - dx) < 0.08f && abs(e.y - dy) < 0.08f }
        } else -1
        val textIdx = if (tool == MediaEditorTool.Text) {
            // Text hits use a wider horizontal band (0.12) than stickers (0.08).
            texts.indexOfLast { t -> abs(t.x - dx) < 0.12f && abs(t.y - dy) < 0.08f }
        } else -1
        // Touches that hit nothing are left unconsumed and the gesture ends without changes.
        if (emojiIdx < 0 && textIdx < 0) return@awaitEachGesture

        drag(down.id) { change ->
            val nx = ((change.position.x - display.left) / display.width.coerceAtLeast(1f)).coerceIn(0.05f, 0.95f)
            val ny = ((change.position.y - display.top) / display.height.coerceAtLeast(1f)).coerceIn(0.05f, 0.95f)
            change.consume()
            if (emojiIdx >= 0) {
                // Each step maps the list captured when the gesture began, replacing only the
                // picked index.
                onEmojisChange(emojis.mapIndexed { index, anno ->
                    if (index == emojiIdx) anno.copy(x = nx, y = ny) else anno
                })
            }
            if (textIdx >= 0) {
                onTextsChange(texts.mapIndexed { index, anno ->
                    if (index == textIdx) anno.copy(x = nx, y = ny) else anno
                })
            }
        }
    }
}
