package cz.torrezo.note

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Here we just invoke the original span lambda with the
 * fetched item.
 */
class GridItemSpanOf(
    private val span: LazyGridItemSpanScope.(GridItem) -> GridItemSpan,
    private val items: List<GridItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Looks up the item at this index and hands it, with the span scope, to the item's span
     * lambda; an index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
