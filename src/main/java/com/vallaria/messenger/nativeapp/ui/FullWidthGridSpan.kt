/*
 * Span provider for lazy grid items that ignores the item scope and always returns a span of two
 * columns.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Makes a grid item span both columns. */
internal object FullWidthGridSpan : Function1<LazyGridItemSpanScope, GridItemSpan> {
    override fun invoke(itemScope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(2)
}
