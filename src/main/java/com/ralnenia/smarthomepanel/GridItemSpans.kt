/*
 * Adapts an item-based span function to the index-based form a lazy grid calls: each index is
 * looked up in items, and that item is passed on with the scope.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GridItemSpans(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        val item = items.get(index)
        return span(scope, item)
    }
}
