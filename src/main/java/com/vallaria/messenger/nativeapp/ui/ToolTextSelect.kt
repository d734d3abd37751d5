/*
 * Click handler that switches the media editor to the text tool and then opens the text dialog.
 * Like the other tool handlers it passes the shared editor state, the current draft, the draft
 * list and the update callback to selectTool, with MediaEditorTool.Text. It is the only tool
 * handler shown that also holds a dialog flag.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.ChatMediaDraft

/**
 * showTextDialog is the one constructor parameter beyond the common tool-handler set.
 */
internal class ToolTextSelect(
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
    private val showTextDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Forwards the shared state in selectTool's parameter order, with the text tool as the
        // final argument.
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
            MediaEditorTool.Text,
        )
        // Set after selectTool returns, so the dialog flag is raised only once the tool switch has
        // run.
        showTextDialog.value = true
    }
}
