/*
 * Confirms the text dialog: adds the trimmed draft as a text annotation, clears the draft, hides
 * the dialog and selects the Text tool.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class AddTextAnnotationAction(
    private val textDraft: MutableState<String>,
    private val texts: MutableState<List<TextAnno>>,
    private val showTextDialog: MutableState<Boolean>,
    private val tool: MutableState<MediaEditorTool>,
) : () -> Unit {
override fun invoke() {
                            val s = textDraft.value.trim()
                            // Whitespace-only input adds nothing, but the draft is still cleared
                            // and the dialog still closes.
                            if (s.isNotEmpty()) {
                                texts.value = texts.value + TextAnno(s, 0.5f, 0.45f)
                            }
                            textDraft.value = ""
                            showTextDialog.value = false
                            tool.value = MediaEditorTool.Text
                        }
}
