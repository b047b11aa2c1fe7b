package cz.torrezo.note

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class GridItemContent(
    private val items: List<GridItem>,
    private val selecting: Boolean,
    private val vm: NotesViewModel,
    private val onOpenNote: (Note) -> Unit,
    private val state: State<UiState>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Selection is keyed by item key, so a changed key drops the item's selection.
        val selected = state.value.selected.contains(item.key)
        TileCell(
            item,
            selected,
            selecting,
            state.value.settings,
            {
                // While selecting, a tap toggles selection instead of opening, like a long press.
                if (selecting) {
                    vm.toggleSelected(item.key)
                } else {
                    // Only notes and collections open; any other item kind does nothing on tap.
                    when (item) {
                        is NoteItem -> onOpenNote(item.note)
                        is CollectionItem -> vm.openCollection(item.collection)
                    }
                }
            },
            { vm.toggleSelected(item.key) },
        )
    }
}
