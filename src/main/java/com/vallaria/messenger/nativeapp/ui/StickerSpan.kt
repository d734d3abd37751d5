/*
 * Adapts a span function that takes stickers into an index-based span function for a lazy grid.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class StickerSpan(
    private val span: LazyGridItemSpanScope.(StickerUi) -> GridItemSpan,
    private val items: List<StickerUi>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span lambda runs as an extension on the caller's scope, so it can read that scope's
     * line-span values.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
