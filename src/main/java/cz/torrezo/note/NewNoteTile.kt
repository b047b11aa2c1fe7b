package cz.torrezo.note

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Grid cell that makes a new note through the view model and opens it straight away; each tap
 * creates another note.
 */
internal class NewNoteTile(
    private val onOpenNote: (Note) -> Unit,
    private val vm: NotesViewModel,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(
        LazyGridDsl: LazyGridItemScope
    ) {
        DashedCell(
            NoteIcons.plus,
            "New note",
            "",
            onClick = { onOpenNote(vm.createNote()) },
        )
    }
}
