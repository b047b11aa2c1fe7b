package cz.torrezo.note

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Grid content lambda that forwards the screen's captured flags, state and services unchanged to
 * buildGridSection, together with the grid scope it is invoked on.
 */
class NotesGridContent(
    private val `$canCreate`: Boolean,
    private val `$showPaste`: Boolean,
    private val `$uiState`: State<UiState>,
    private val `$selecting`: Boolean,
    private val `$model`: NotesViewModel,
    private val `$onOpenNote`: (Note) -> Unit,
    private val `$newCollectionState`: MutableState<String?>,
    private val `$clipboard`: ClipboardManager,
    private val `$ctx`: Context,
) : Function1<LazyGridScope, Unit> {
    /**
     * Holds no logic of its own; any change in the argument order must match buildGridSection.
     */
    override fun invoke(scope: LazyGridScope) {
        buildGridSection(
            `$canCreate`,
            `$showPaste`,
            `$uiState`,
            `$selecting`,
            `$model`,
            `$onOpenNote`,
            `$newCollectionState`,
            `$clipboard`,
            `$ctx`,
            scope,
        )
    }
}
