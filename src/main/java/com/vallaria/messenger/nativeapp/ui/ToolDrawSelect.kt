/*
 * Click handler that switches the media editor to the draw tool. It carries the same editor state
 * as the other tool handlers: crop, rotation, aspect, annotations and filter holders, plus the
 * draft, draft list and update callback. Everything goes to selectTool unchanged, together with
 * MediaEditorTool.Draw.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.ChatMediaDraft

/**
 * The draft list and safeIndex are fixed at construction, not read again when the handler is
 * invoked.
 */
internal class ToolDrawSelect(
    private val draft: ChatMediaDraft,
    private val onUpdateDrafts: (List<ChatMediaDraft>) -> Unit,
    private val drafts: List<ChatMediaDraft>,
    private val tool: MutableState<MediaEditorTool>,
    private val cropNorm: MutableState<NormRect>,
    private val rotationDegrees: MutableFloatState,
    private val aspect: MutableState<CropAspect>,
    private val strokes: MutableState<List<DrawStroke>>,
    private val texts: MutableState<List<TextAnno>>,
    private val emojis: MutableState<List<EmojiAnno>>,
    private val filter: MutableState<MediaFilter>,
    private val safeIndex: Int,
) : () -> Unit {
    override fun invoke() {
        // Only the final tool argument differs from the sibling handlers; the other arguments must
        // keep selectTool's order.
        selectTool(
            draft,
            onUpdateDrafts,
            drafts,
            tool,
            cropNorm,
            rotationDegrees,
            aspect,
            strokes,
            texts,
            emojis,
            filter,
            safeIndex,
            MediaEditorTool.Draw,
        )
    }
}
