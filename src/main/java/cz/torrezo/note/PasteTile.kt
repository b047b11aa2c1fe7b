/*
 * Grid item content that draws a dashed tile with the clipboard icon and the two labels for
 * pasting a new note. A click calls paste with the open-note callback, view model, clipboard
 * manager and context held here.
 */
package cz.torrezo.note

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class PasteTile(
    private val clipboardManager: ClipboardManager,
    private val context: Context,
    private val onOpenNote: (Note) -> Unit,
    private val vm: NotesViewModel,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(
        LazyGridDsl: LazyGridItemScope
    ) {
        DashedCell(
            NoteIcons.clipboard,
            "Paste",
            "new note",
            onClick = {
                paste(
                    onOpenNote,
                    vm,
                    clipboardManager,
                    context
                )
            },
        )
    }
}
