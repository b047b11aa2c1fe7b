package cz.torrezo.note

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CollectionsSheet(
    state: UiState,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    onOpen: (Collection) -> Unit,
    onNew: () -> Unit,
    onTrash: () -> Unit,
    onSettings: () -> Unit
) {
    // Read once here; the root row in CollectionList reads the same palette on its own.
    val c = LocalNoteColors.current
    // Fill most of the screen — but grow only to fit the rows (no blank gap),
    // scrolling in-sheet once they'd overflow.
    val listMaxHeight = (LocalConfiguration.current.screenHeightDp * 0.76f).dp
    NoteSheet(onDismiss, sheetState, 12.dp, 20.dp) {
        // The list takes weight(1f, fill = false) inside this capped column, so it shrinks to fit
        // its rows but yields space to the title and the action row once the cap is reached. The
        // actions stay visible and the list scrolls instead.
        Column(
            Modifier.heightIn(max = listMaxHeight),
            verticalArrangement = Arrangement.Top
        ) {
            // Title + current path on one line: "Collections" ……… "/parent/current"
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                SheetTitle("Collections", Modifier.weight(1f))
                // The path is capped at 140dp so the weighted title keeps the rest of the row.
                // With no maxLines set, a long path wraps inside that width instead of truncating.
                Text(
                    state.rootLocation,
                    modifier = Modifier
                        .padding(start = 12.dp, bottom = 4.dp)
                        .widthIn(max = 140.dp),
                    textAlign = TextAlign.End,
                    style = noteText(
                        size = 12.sp,
                        color = c.muted,
                        lineHeight = 16.sp
                    )
                )
            }
            Spacer(Modifier.height(12.dp))
            // The current collection is highlighted, except while viewing the trash.
            CollectionList(
                rootName = state.rootName,
                rootNoteCount = state.rootNoteCount,
                collections = state.collections,
                current = state.current.takeIf { !state.inTrash },
                showRoot = true,
                onOpen = onOpen,
                modifier = Modifier.weight(1f, fill = false)
            )
            Spacer(Modifier.height(14.dp))
            // Bottom actions; "New collection…" is tinted with the accent colour.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                SheetAction("New collection…", NoteIcons.folderAdd, onNew, c.accent)
                SheetAction("Trash", NoteIcons.delete, onTrash)
                SheetAction("Settings", NoteIcons.settings, onSettings)
            }
        }
    }
}

/**
 * Shared collection list used by the Collections panel (onOpen → navigate).
 * "All notes" (showRoot) sits at the top, above the collection rows.
 */
@Composable
private fun CollectionList(
    rootName: String,
    rootNoteCount: Int,
    collections: List<Collection>,
    current: Collection?,
    showRoot: Boolean,
    onOpen: (Collection) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(modifier) {
        // "All notes" sits at the top with its note count, read-only.
        if (showRoot) {
            item(key = "root") {
                val c = LocalNoteColors.current
                // A fixed 46dp height keeps this row level with the collection rows when the name
                // is short.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The name is kept to one ellipsised line and weighted, so the count beside it
                    // is never pushed off the row.
                    Text(
                        rootName,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = noteText(
                            size = 13.sp,
                            color = c.text,
                            weight = FontWeight.SemiBold
                        )
                    )
                    // The raw integer is shown, so a zero count displays as "0".
                    Text(
                        rootNoteCount.toString(),
                        style = noteText(size = 10.sp, color = c.muted, mono = true)
                    )
                }
            }
        }
        // The highlight uses Collection equality against current. A null current, as in the trash,
        // highlights nothing. An empty list leaves only the root row.
        items(collections) { col ->
            CollectionRow(col, col == current) { onOpen(col) }
        }
    }
}
