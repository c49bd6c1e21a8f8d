/*
 * Turns a per-badge span lambda, which runs with the grid's span scope as receiver, into an
 * index-based one; invoke looks up items[index] and passes the scope through.
 */
package com.quadevik.nuush.feature.challenges

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class HandbookSpanWrapper(
    private val span: LazyGridItemSpanScope.(BadgeUi) -> GridItemSpan,
    private val items: List<BadgeUi>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
