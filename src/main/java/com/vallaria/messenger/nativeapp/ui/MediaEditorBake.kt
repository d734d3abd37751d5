package com.vallaria.messenger.nativeapp.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputChange
import com.vallaria.messenger.nativeapp.data.ChatMediaDraft
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Smallest crop side, as a fraction of the picture. */
private const val MIN_CROP = 0.1f

/**
 * Stroke widths, text and emoji sizes are in units of 1/360 of the picture's longer side, on the
 * preview and in the baked JPEG alike, so both look the same.
 */
internal const val EDITOR_SIZE_UNITS = 360f

/** The 4x5 colour matrix of [filter] (RGBA rows, offsets in 0..255); null for Original. */
internal fun mediaFilterMatrix(filter: MediaFilter): FloatArray? = when (filter) {
    MediaFilter.Original -> null
    MediaFilter.Mono -> saturationMatrix(0f)
    MediaFilter.Vivid -> saturationMatrix(1.4f)
    MediaFilter.Warm -> floatArrayOf(
        1.1f, 0f, 0f, 0f, 8f,
        0f, 1.02f, 0f, 0f, 0f,
        0f, 0f, 0.85f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    )
    MediaFilter.Cool -> floatArrayOf(
        0.9f, 0f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f, 0f,
        0f, 0f, 1.15f, 0f, 8f,
        0f, 0f, 0f, 1f, 0f,
    )
    MediaFilter.Fade -> floatArrayOf(
        0.8f, 0f, 0f, 0f, 36f,
        0f, 0.8f, 0f, 0f, 36f,
        0f, 0f, 0.8f, 0f, 36f,
        0f, 0f, 0f, 1f, 0f,
    )
}

private fun saturationMatrix(s: Float): FloatArray {
    val r = 0.213f * (1 - s)
    val g = 0.715f * (1 - s)
    val b = 0.072f * (1 - s)
    return floatArrayOf(
        r + s, g, b, 0f, 0f,
        r, g + s, b, 0f, 0f,
        r, g, b + s, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    )
}

/**
 * Bakes the editor's work into a new JPEG: the filter and the annotations (placed in fractions of
 * the whole picture) first, then the crop, then the turn by [degrees]. Null when [bytes] is not a
 * picture, as for a video draft.
 */
internal fun bakeEditedJpeg(
    bytes: ByteArray,
    crop: NormRect,
    degrees: Float,
    strokes: List<DrawStroke>,
    texts: List<TextAnno>,
    emojis: List<EmojiAnno>,
    filter: MediaFilter,
): ByteArray? {
    val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    val w = decoded.width
    val h = decoded.height
    if (w <= 0 || h <= 0) return null
    var bmp = decoded
    val matrix = mediaFilterMatrix(filter)
    if (matrix != null || strokes.isNotEmpty() || texts.isNotEmpty() || emojis.isNotEmpty()) {
        val canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(canvasBitmap)
        val imagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
        if (matrix != null) imagePaint.colorFilter = ColorMatrixColorFilter(matrix)
        canvas.drawBitmap(bmp, 0f, 0f, imagePaint)
        val unit = max(w, h) / EDITOR_SIZE_UNITS
        strokes.forEach { stroke ->
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = stroke.colorArgb
                style = Paint.Style.STROKE
                strokeWidth = stroke.width * unit
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            val first = stroke.points.firstOrNull() ?: return@forEach
            if (stroke.points.size == 1) {
                // A tap leaves a dot.
                paint.style = Paint.Style.FILL
                canvas.drawCircle(first.x * w, first.y * h, paint.strokeWidth / 2f, paint)
            } else {
                val path = Path().apply {
                    moveTo(first.x * w, first.y * h)
                    stroke.points.drop(1).forEach { lineTo(it.x * w, it.y * h) }
                }
                canvas.drawPath(path, paint)
            }
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = 22f * unit
            setShadowLayer(3f * unit, 0f, unit, android.graphics.Color.BLACK)
        }
        texts.forEach { canvas.drawText(it.text, it.x * w, it.y * h, textPaint) }
        val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
        emojis.forEach {
            emojiPaint.textSize = 44f * unit * it.scale
            canvas.drawText(it.emoji, it.x * w, it.y * h, emojiPaint)
        }
        bmp = canvasBitmap
    }
    val c = clampCropNorm(crop, CropAspect.Free, null)
    if (c != NormRect()) {
        val x = (c.left * w).toInt().coerceIn(0, w - 1)
        val y = (c.top * h).toInt().coerceIn(0, h - 1)
        val cw = ((c.right - c.left) * w).toInt().coerceIn(1, w - x)
        val ch = ((c.bottom - c.top) * h).toInt().coerceIn(1, h - y)
        bmp = Bitmap.createBitmap(bmp, x, y, cw, ch)
    }
    if (degrees % 360f != 0f) {
        val turn = Matrix().apply { postRotate(degrees) }
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, turn, true)
    }
    val out = ByteArrayOutputStream()
    if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)) return null
    return out.toByteArray()
}

/**
 * Keeps a crop rectangle inside the picture and, when [aspect] locks a ratio, at that ratio in
 * pixels on a picture [imageAspect] wide per unit of height. A free crop stops at the borders and
 * keeps [MIN_CROP]; a locked one keeps its centre and shrinks to fit. With [imageAspect] null the
 * locked rectangle keeps the proportions it has.
 */
internal fun clampCropNorm(rect: NormRect, aspect: CropAspect, imageAspect: Float?): NormRect {
    var left = min(rect.left, rect.right)
    var right = max(rect.left, rect.right)
    var top = min(rect.top, rect.bottom)
    var bottom = max(rect.top, rect.bottom)
    val ratio = aspect.ratio
    if (ratio == null) {
        left = left.coerceIn(0f, 1f - MIN_CROP)
        right = right.coerceIn(left + MIN_CROP, 1f)
        top = top.coerceIn(0f, 1f - MIN_CROP)
        bottom = bottom.coerceIn(top + MIN_CROP, 1f)
        return NormRect(left, top, right, bottom)
    }
    // Width over height in picture fractions that shows as [ratio] in pixels.
    val normRatio = if (imageAspect != null && imageAspect > 0f) {
        ratio / imageAspect
    } else {
        (right - left).coerceAtLeast(MIN_CROP) / (bottom - top).coerceAtLeast(MIN_CROP)
    }
    val cx = (left + right) / 2f
    val cy = (top + bottom) / 2f
    var w = (right - left).coerceAtLeast(MIN_CROP)
    var h = w / normRatio
    if (h < MIN_CROP) {
        h = MIN_CROP
        w = h * normRatio
    }
    if (h > 1f) {
        h = 1f
        w = h * normRatio
    }
    if (w > 1f) {
        w = 1f
        h = w / normRatio
    }
    left = (cx - w / 2f).coerceIn(0f, 1f - w)
    top = (cy - h / 2f).coerceIn(0f, 1f - h)
    return NormRect(left, top, left + w, top + h)
}

/**
 * The drag callback of a crop gesture that grabbed [handle] at [down]: the moves are measured from
 * the press on the picture shown in [display] and applied to the crop as it was at the press.
 * Moving keeps the size; with a locked ratio the top and bottom edges also set the width.
 */
internal fun cropDragListener(
    down: PointerInputChange,
    display: Rect,
    onCropNorm: (NormRect) -> Unit,
    handle: CropHandle,
    aspect: CropAspect,
    cropDragStart: MutableState<NormRect>,
): (PointerInputChange) -> Unit = { change ->
    change.consume()
    val dx = (change.position.x - down.position.x) / display.width.coerceAtLeast(1f)
    val dy = (change.position.y - down.position.y) / display.height.coerceAtLeast(1f)
    val start = cropDragStart.value
    val imageAspect = display.width.coerceAtLeast(1f) / display.height.coerceAtLeast(1f)
    val moved = if (handle == CropHandle.Move) {
        handle.apply(dx.coerceIn(-start.left, 1f - start.right), dy.coerceIn(-start.top, 1f - start.bottom), start)
    } else {
        val resized = handle.apply(dx, dy, start)
        val ratio = aspect.ratio
        if (ratio != null && (handle == CropHandle.Top || handle == CropHandle.Bottom)) {
            val w = abs(resized.bottom - resized.top) * ratio / imageAspect
            val cx = (resized.left + resized.right) / 2f
            resized.copy(left = cx - w / 2f, right = cx + w / 2f)
        } else {
            resized
        }
    }
    onCropNorm(clampCropNorm(moved, aspect, imageAspect))
}

/** True when the editor holds work not yet baked into the draft. */
private fun hasEdits(
    cropNorm: MutableState<NormRect>,
    rotationDegrees: MutableFloatState,
    strokes: MutableState<List<DrawStroke>>,
    texts: MutableState<List<TextAnno>>,
    emojis: MutableState<List<EmojiAnno>>,
    filter: MutableState<MediaFilter>,
): Boolean = cropNorm.value != NormRect() || rotationDegrees.floatValue % 360f != 0f ||
    strokes.value.isNotEmpty() || texts.value.isNotEmpty() || emojis.value.isNotEmpty() ||
    filter.value != MediaFilter.Original

private fun resetEditor(
    cropNorm: MutableState<NormRect>,
    rotationDegrees: MutableFloatState,
    aspect: MutableState<CropAspect>,
    strokes: MutableState<List<DrawStroke>>,
    texts: MutableState<List<TextAnno>>,
    emojis: MutableState<List<EmojiAnno>>,
    filter: MutableState<MediaFilter>,
) {
    cropNorm.value = NormRect()
    rotationDegrees.floatValue = 0f
    aspect.value = CropAspect.Free
    strokes.value = emptyList()
    texts.value = emptyList()
    emojis.value = emptyList()
    filter.value = MediaFilter.Original
}

/**
 * [dr] with the editor's work on [draft] baked in, and the editor emptied for the next draft. A
 * draft with no work, or one that is not a picture, comes back unchanged.
 */
internal fun commitAndResetEditor(
    draft: ChatMediaDraft,
    cropNorm: MutableState<NormRect>,
    rotationDegrees: MutableFloatState,
    aspect: MutableState<CropAspect>,
    strokes: MutableState<List<DrawStroke>>,
    texts: MutableState<List<TextAnno>>,
    emojis: MutableState<List<EmojiAnno>>,
    filter: MutableState<MediaFilter>,
    liveStroke: MutableState<DrawStroke?>,
    tool: MutableState<MediaEditorTool>,
    dr: ChatMediaDraft,
): ChatMediaDraft {
    val baked = if (draft.isImage && hasEdits(cropNorm, rotationDegrees, strokes, texts, emojis, filter)) {
        bakeEditedJpeg(
            draft.bytes,
            cropNorm.value,
            rotationDegrees.floatValue,
            strokes.value,
            texts.value,
            emojis.value,
            filter.value,
        )
    } else {
        null
    }
    resetEditor(cropNorm, rotationDegrees, aspect, strokes, texts, emojis, filter)
    liveStroke.value = null
    tool.value = MediaEditorTool.None
    return if (baked != null) dr.copy(bytes = baked, mime = "image/jpeg") else dr
}

/**
 * Switches the editor to [next]. Leaving the crop tool bakes the work so far into the draft at
 * [safeIndex], so the other tools work on the cropped picture.
 */
internal fun selectTool(
    draft: ChatMediaDraft,
    onUpdateDrafts: (List<ChatMediaDraft>) -> Unit,
    drafts: List<ChatMediaDraft>,
    tool: MutableState<MediaEditorTool>,
    cropNorm: MutableState<NormRect>,
    rotationDegrees: MutableFloatState,
    aspect: MutableState<CropAspect>,
    strokes: MutableState<List<DrawStroke>>,
    texts: MutableState<List<TextAnno>>,
    emojis: MutableState<List<EmojiAnno>>,
    filter: MutableState<MediaFilter>,
    safeIndex: Int,
    next: MediaEditorTool,
) {
    if (tool.value == MediaEditorTool.Crop && next != MediaEditorTool.Crop && draft.isImage &&
        hasEdits(cropNorm, rotationDegrees, strokes, texts, emojis, filter)
    ) {
        val baked = bakeEditedJpeg(
            draft.bytes,
            cropNorm.value,
            rotationDegrees.floatValue,
            strokes.value,
            texts.value,
            emojis.value,
            filter.value,
        )
        if (baked != null) {
            onUpdateDrafts(drafts.mapIndexed { idx, dr -> if (idx == safeIndex) dr.copy(bytes = baked, mime = "image/jpeg") else dr })
            resetEditor(cropNorm, rotationDegrees, aspect, strokes, texts, emojis, filter)
        }
    }
    tool.value = next
}
