/*
 * Click handler that switches the media editor to the stickers tool. It keeps references to the
 * shared editor state, the current draft, the draft list and the update callback. On invoke it
 * forwards all of them to selectTool, with MediaEditorTool.Stickers as the requested tool.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.ChatMediaDraft

/**
 * safeIndex is passed through untouched; this class neither checks it against drafts nor changes
 * it.
 */
internal class ToolStickersSelect(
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
        // Same call as the other tool handlers except for the tool constant, so the shared state
        // is handled identically.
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
            MediaEditorTool.Stickers,
        )
    }
}
