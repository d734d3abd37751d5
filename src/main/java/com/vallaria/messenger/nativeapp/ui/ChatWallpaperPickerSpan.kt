/*
 * Adapts a per-item span lambda to the index-based form a lazy grid calls. It fetches the item at
 * the index and runs the lambda with the same span scope as receiver, so the lambda can read the
 * scope's line and span limits.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ChatWallpaperPickerSpan(
    private val span: (LazyGridItemSpanScope.(item: Any) -> GridItemSpan),
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span.invoke(scope, items[index])
}
