package com.vallaria.messenger.nativeapp.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** Which part of the crop rectangle a drag grabbed. */
internal enum class CropHandle {
    /**
     * Handles run clockwise from the top-left corner; resizeHandles repeats this order.
     */
    TopLeft, Top, TopRight,
    Right,
    BottomRight, Bottom, BottomLeft,
    Left,
    Move;

    /**
     * Apply a delta to the crop rect in normalized coords.
     * Corner/edge handles move that edge; Move translates the whole rect.
     */
    fun apply(dx: Float, dy: Float, start: NormRect): NormRect {
        // Deltas are added as given, with no clamping to 0..1 and no minimum size enforced here.
        return when (this) {
            TopLeft -> start.copy(left = start.left + dx, top = start.top + dy)
            Top -> start.copy(top = start.top + dy)
            TopRight -> start.copy(top = start.top + dy, right = start.right + dx)
            Right -> start.copy(right = start.right + dx)
            BottomRight -> start.copy(right = start.right + dx, bottom = start.bottom + dy)
            Bottom -> start.copy(bottom = start.bottom + dy)
            BottomLeft -> start.copy(left = start.left + dx, bottom = start.bottom + dy)
            Left -> start.copy(left = start.left + dx)
            // Shifts all four edges by the same delta, so the size is kept: left 0.2, right 0.6
            // with dx 0.1 gives 0.3 to 0.7.
            Move -> start.copy(
                left = start.left + dx,
                top = start.top + dy,
                right = start.right + dx,
                bottom = start.bottom + dy,
            )
        }
    }

    /** Screen point on the rect frame where this handle is drawn. */
    fun point(frame: Rect): Offset = when (this) {
        TopLeft -> Offset(frame.left, frame.top)
        Top -> Offset(frame.center.x, frame.top)
        TopRight -> Offset(frame.right, frame.top)
        Right -> Offset(frame.right, frame.center.y)
        BottomRight -> Offset(frame.right, frame.bottom)
        Bottom -> Offset(frame.center.x, frame.bottom)
        BottomLeft -> Offset(frame.left, frame.bottom)
        Left -> Offset(frame.left, frame.center.y)
        // Move sits at the frame center, not on an edge.
        Move -> frame.center
    }

    /**
     * List order decides which handle wins when hit areas overlap.
     */
    companion object {
        /** Only the 8 resize handles, without Move. */
        val resizeHandles = listOf(TopLeft, Top, TopRight, Right, BottomRight, Bottom, BottomLeft, Left)
    }
}
