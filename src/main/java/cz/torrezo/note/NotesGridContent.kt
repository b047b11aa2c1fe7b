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
    private val `$multi`: Boolean,
    private val `$inTrash`: Boolean,
    private val `$headerState`: State<UiState>,
    private val `$editable`: Boolean,
    private val `$model`: NotesViewModel,
    private val `$onEvent`: (Note) -> Unit,
    private val `$selection`: MutableState<String?>,
    private val `$clipboard`: ClipboardManager,
    private val `$ctx`: Context,
) : Function1<LazyGridScope, Unit> {
    /**
     * Holds no logic of its own; any change in the argument order must match buildGridSection.
     */
    override fun invoke(scope: LazyGridScope) {
        buildGridSection(
            `$multi`,
            `$inTrash`,
            `$headerState`,
            `$editable`,
            `$model`,
            `$onEvent`,
            `$selection`,
            `$clipboard`,
            `$ctx`,
            scope,
        )
    }
}
