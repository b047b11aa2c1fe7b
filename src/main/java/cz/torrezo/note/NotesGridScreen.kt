package cz.torrezo.note

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shrinks this modifier's measured height by [by] (never below zero), with no effect on width. */
private fun Modifier.shrinkBottom(by: Dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Content is still placed at full height, so anything past the reduced height spills below; at
    // density 2, 100px measured with by = 8dp reports 84px.
    layout(placeable.width, (placeable.height - by.roundToPx()).coerceAtLeast(0)) {
        placeable.placeRelative(0, 0)
    }
}

/** One square grid tile; [item] is a note or a collection. */
@Composable
fun TileCell(
    item: GridItem,
    selected: Boolean,
    showBadge: Boolean,
    settings: Settings,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val colors = LocalNoteColors.current
    // Square card on top, a 5dp gap, then a one-line date below the card.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .combinedClickable(onClick = onClick, onLongClick = onLongClick),
            contentAlignment = Alignment.TopStart,
        ) {
            // Selection tint over the tile content, plus an accent outline drawn 4dp outside it.
            Box(modifier = Modifier.fillMaxSize().drawWithContent {
                // Content is drawn first so the selection fill tints over it rather than under it.
                drawContent()
                if (selected) {
                    drawRect(color = colors.accentSelectFill)
                    val strokePx = 4.dp.toPx()
                    // Stroke is centred on the rect edge, so with the rect grown 4dp per side and
                    // a 2dp width the outline spans 3–5dp outside the tile; at density 2 on a
                    // 100px tile the rect is at (-8,-8), 116x116.
                    drawRect(
                        color = colors.accent,
                        topLeft = Offset(-strokePx, -strokePx),
                        size = Size(size.width + strokePx * 2, size.height + strokePx * 2),
                        style = Stroke(2.dp.toPx()),
                    )
                }
            }) {
                when (item) {
                    is NoteItem ->
                        if (item.note.isEncrypted) {
                            IconTile(NoteIcons.lockTile, "Encrypted", 38.dp, 3.dp,
                                titleOf(item.subPath, item.note.displayName), humanSize(item.note.size))
                        } else {
                            TextTile(item.note, item.subPath, settings, item.colour)
                        }
                    is CollectionItem ->
                        IconTile(NoteIcons.folderTile, "Collection", 42.dp, 5.dp,
                            titleOf(item.subPath, item.collection.name), item.collection.noteCount.toString())
                }
            }
            // The 8dp offset pushes the badge partly past the tile's top-right corner.
            if (showBadge) SelectionBadge(selected, Modifier.align(Alignment.TopEnd).offset(8.dp, (-8).dp))
        }
        Spacer(Modifier.height(5.dp))
        // Collections get an empty string, but the fixed 14dp height keeps every tile the same
        // total height so grid rows line up.
        val date = if (item is NoteItem) tileDate(item.time) else ""
        Text(date, Modifier.fillMaxWidth().height(14.dp), style = noteText(fontSize = 11.sp, color = colors.muted, lineHeight = 14.sp, tabularNums = true), textAlign = TextAlign.Center, maxLines = 1)
    }
}
