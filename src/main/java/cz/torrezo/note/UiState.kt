package cz.torrezo.note

import android.net.Uri

/**
 * Immutable snapshot of the notes screen; changes are made by copying with new values, so the
 * derived properties below always agree with the fields.
 */
data class UiState(
    val hasRoot: Boolean = false,
    /** Navigation stack of collections; the last entry is the current one. */
    val stack: List<Collection> = emptyList(),
    val items: List<GridItem> = emptyList(),
    val collections: List<Collection> = emptyList(),
    val query: String = "",
    val sort: SortOrder = SortOrder.DATE_DESC,
    val settings: Settings = Settings(),
    /**
     * IDs selected for a batch action.
     * Empty when not in selection mode.
     */
    val selected: Set<String> = emptySet(),
    val inTrash: Boolean = false,
    /** Pending note to share. */
    val pendingShare: String? = null,
    /** Whether a new note is pending. */
    val pendingNew: Boolean = false,
    /** A file pending to be opened. */
    val pendingOpen: Uri? = null,
    /** Most recent trash action, offered for undo. */
    val undo: TrashUndo? = null,
    /** Name of the current root folder. */
    val rootName: String = "notes",
    /** Location of the current root folder. */
    val rootLocation: String = "",
    /** Note count in the current root folder. */
    val rootNoteCount: Int = 0,
    /** The screen shown: "edit" while the editor is open, else null. */
    val route: String? = null,
) {
    /**
     * Null when the stack is empty.
     */
    val current: Collection? get() = stack.lastOrNull()
    /**
     * Selection mode has no separate flag: it starts with the first selected ID and ends when the
     * set empties.
     */
    val selecting: Boolean get() = selected.isNotEmpty()
}
