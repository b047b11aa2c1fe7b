package cz.torrezo.note

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Grid cell that starts naming a new collection by setting the shared state to an empty string,
 * which differs from its idle value.
 */
internal class NewCollectionTile(
    private val newCollectionState: MutableState<String?>,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(
        LazyGridDsl: LazyGridItemScope
    ) {
        DashedCell(
            NoteIcons.folderAdd,
            "New collection",
            "",
            onClick = { newCollectionState.value = "" },
        )
    }
}
