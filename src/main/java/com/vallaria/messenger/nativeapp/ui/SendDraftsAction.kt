/*
 * Sends every draft after the current one takes in the editor's pending state. Mapping over the
 * draft list replaces the entry at safeIndex with the result of commitAndResetEditor. That call
 * receives the captured draft, every editor state holder and the list entry. Other entries are
 * forwarded unchanged, and the full list is passed to onSend in one call.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMediaDraft

internal class SendDraftsAction(
    private val drafts: List<ChatMediaDraft>,
    private val onSend: (List<ChatMediaDraft>) -> Unit,
    private val safeIndex: Int,
    private val draft: ChatMediaDraft,
    private val cropNorm: MutableState<NormRect>,
    private val rotationDegrees: MutableFloatState,
    private val aspect: MutableState<CropAspect>,
    private val strokes: MutableState<List<DrawStroke>>,
    private val texts: MutableState<List<TextAnno>>,
    private val emojis: MutableState<List<EmojiAnno>>,
    private val filter: MutableState<MediaFilter>,
    private val liveStroke: MutableState<DrawStroke?>,
    private val tool: MutableState<MediaEditorTool>,
) : () -> Unit {
override fun invoke() {
                                // Commit pending edits of the current draft before sending all drafts.
                                val finalized = drafts.mapIndexed { idx, dr ->
                                    if (idx == safeIndex) {
                                        // Runs at most once, for the entry at safeIndex; if
                                        // safeIndex is outside the list, no entry matches and
                                        // nothing is committed.
                                        commitAndResetEditor(
                                            draft,
                                            cropNorm,
                                            rotationDegrees,
                                            aspect,
                                            strokes,
                                            texts,
                                            emojis,
                                            filter,
                                            liveStroke,
                                            tool,
                                            dr,
                                        )
                                    } else {
                                        // Other drafts go out exactly as stored.
                                        dr
                                    }
                                }
                                // onSend gets a list with the same size and order as drafts, even
                                // when that list is empty.
                                onSend(finalized)
                            }
}
