package cz.torrezo.note

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readQuery(state: MutableState<String>): String = state.value

private fun readCollection(state: MutableState<Collection?>): Collection? = state.value

private fun readName(state: MutableState<String>): String = state.value

private fun readRenamingCurrent(state: MutableState<Boolean>): Boolean = state.value

private fun writeRenamingCurrent(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readConfirmDelete(state: MutableState<Boolean>): Boolean = state.value

private fun writeConfirmDelete(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDialogOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSortOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeSortOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNewCollection(state: MutableState<Boolean>): Boolean = state.value

private fun writeNewCollection(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPasteAllowed(state: MutableState<Boolean>): Boolean = state.value

private fun writePasteAllowed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun renameCollectionOrCurrent(
    model: NotesViewModel,
    collection: Collection?,
    renamingCurrent: MutableState<Boolean>,
    name: MutableState<String>,
    selection: MutableState<Collection?>,
) {
    // When the renaming flag is set, the collection argument is ignored and the current collection
    // is renamed.
    if (readRenamingCurrent(renamingCurrent)) {
        model.renameCurrentCollection(readName(name))
    } else {
        model.renameCollection(collection, readName(name))
    }
    // The selection and the renaming flag are reset on both branches, so the rename dialog closes
    // whichever target was renamed.
    writeCollection(selection, null)
    writeRenamingCurrent(renamingCurrent, false)
}

private fun checkClip(manager: ClipboardManager, state: MutableState<Boolean>) {
    val allowed = runCatching {
        manager.hasPrimaryClip() && manager.primaryClipDescription?.hasMimeType("text/*") == true
    }.getOrDefault(false)
    writePasteAllowed(state, allowed)
}

internal fun paste(
    onCreate: (Note) -> Unit,
    model: NotesViewModel,
    manager: ClipboardManager,
    context: Context,
) {
    // Only the first clip item is read and coerced to text. A null, failed or blank result creates
    // no note.
    val text = runCatching { manager.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString() }.getOrNull()
    if (!text.isNullOrBlank()) onCreate(model.createNote(text))
}

private fun dismissThen(
    scope: CoroutineScope,
    sheetState: SheetState,
    showSheet: MutableState<Boolean>,
    function: () -> Unit,
) {
    // The sheet flag is cleared and the action runs only after the hide animation finishes. The
    // completion handler also runs if the hide is cancelled, so the sheet never stays marked open.
    scope.launch { sheetState.hide() }.invokeOnCompletion {
        writeSheetOpen(showSheet, false)
        function()
    }
}

private fun buildGridSection(
    showNew: Boolean,
    showPaste: Boolean,
    state: State<UiState>,
    allowPaste: Boolean,
    model: NotesViewModel,
    onCreate: (Note) -> Unit,
    newCollection: MutableState<Boolean>,
    manager: ClipboardManager,
    context: Context,
    grid: LazyGridScope,
) {
    // Grid items first, then the optional create and paste tiles.
    grid.items(
        state.value.items,
        key = { it.key },
    ) { item -> GridItemContent(item, allowPaste, model, onCreate, state) }

    // The create and paste tiles come after all items, so adding or removing them never shifts the
    // positions of existing items.
    if (showNew) {
        grid.item(key = NEW_NOTE_KEY) { NewNoteTile(onCreate, model) }
        grid.item(key = NEW_COLLECTION_KEY) { NewCollectionTile(newCollection) }
    }
    if (showPaste) {
        grid.item(key = PASTE_KEY) { PasteTile(manager, context, onCreate, model) }
    }
}

private fun deleteOrConfirm(
    model: NotesViewModel,
    state: State<UiState>,
    confirmDelete: MutableState<Boolean>,
) {
    // In the trash, deleting asks for confirmation first. Everywhere else the selected notes are
    // deleted at once.
    if (state.value.inTrash) {
        writeConfirmDelete(confirmDelete, true)
    } else {
        model.deleteSelected()
    }
}

private fun createNoteAndOpen(onCreate: (Note) -> Unit, model: NotesViewModel) {
    onCreate(model.createNote())
}

@Composable
private fun Header(state: UiState, onCancelSelection: () -> Unit, onMoveToCollection: (() -> Unit)?) {
    val c = LocalNoteColors.current
    // The first padding adds 8dp above and below. The second adds 20dp on the left and right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 8.dp)
            .padding(horizontal = 20.dp)
            .height(44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (state.selecting) {
            Text(
                "${state.selected.size} selected",
                modifier = Modifier.weight(1f),
                style = noteText(16.sp, FontWeight.SemiBold, c.accent, monospace = true),
            )
            NoteIconButton(NoteIcons.close, "Cancel selection", onClick = onCancelSelection, size = 44.dp)
        } else {
            Text(
                state.title(),
                modifier = Modifier
                    .weight(1f)
                    .then(
                        if (onMoveToCollection != null) {
                            // Because the padding comes after clickable, the 10dp above and below
                            // the title is also part of the tap target.
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(onClick = onMoveToCollection)
                                .padding(vertical = 10.dp)
                        } else {
                            Modifier
                        }
                    ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = noteText(16.sp, FontWeight.SemiBold, c.text, letterSpacing = (-0.01).em),
            )
            Spacer(Modifier.width(12.dp))
            Text(
                "${countOf(state.items.size, "item")} · ${state.sort.label}",
                maxLines = 1,
                style = noteText(12.sp, monospace = true, color = c.muted),
            )
        }
    }
}

private fun createCollectionAndDismiss(model: NotesViewModel, newCollection: MutableState<Boolean>) {
    // The dialog flag is cleared only after the create call returns.
    model.createCollection()
    writeNewCollection(newCollection, false)
}

/**
 * These keys share the grid's key space with item keys, so they must stay distinct from each other
 * and from every item key. The leading NUL character keeps them apart as long as no item key
 * starts with it.
 */
private const val NEW_NOTE_KEY = "\u0000new"

private const val NEW_COLLECTION_KEY = "\u0000newcol"

private const val PASTE_KEY = "\u0000paste"

private val CollectionDepthStep = 16.dp

private val CollectionRowHeight = 44.dp
