package cz.torrezo.note

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Grid cell that makes a new note through the view model and opens it straight away; each tap
 * creates another note.
 */
internal class NotesGridScreenNotesGridScreenClosure21x1x4x1x1x3(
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
