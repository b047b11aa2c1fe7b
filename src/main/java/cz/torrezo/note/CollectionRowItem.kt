package cz.torrezo.note

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class CollectionRowItem(
    private val `$items`: List<Collection>,
    private val `$current`: Collection?,
    private val `$onPick`: (Collection?) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index comes from the lazy list and must be within items.
        val col = `$items`[index]
        val onPick = `$onPick`
        PickableCollectionRow(col, onPick)
    }

    @Composable
    private fun PickableCollectionRow(col: Collection, onPick: (Collection?) -> Unit) {
        // Selected when the current collection has the same uri; a null current selects no row
        // here.
        CollectionRow(
            (col.parentPath),
            (col.name),
            col.noteCount,
            `$current`?.uri == col.uri,
            remember(onPick, col) { PickCollection(onPick, col) },
        )
    }
}
