/*
 * Draws the main notes screen: a header, a fixed-column grid of note and collection tiles, and a
 * bottom dock that overlays the grid. NotesGridScreen collects the view model's UiState and sends
 * every user action to NotesViewModel, such as opening, creating, moving, renaming, deleting,
 * sorting and searching. Each sheet (new collection, rename, confirm delete, colour, move,
 * collections) is opened by setting a remembered state value and closed by resetting it. While
 * items are selected the dock becomes an action dock, and back presses, searching and selection
 * decide which BackHandler is active. Gestures add shortcuts: a right swipe acts as back, an
 * upward pull past the grid end or a swipe up on the dock opens the collections sheet, and a tap
 * on an empty cell creates a note. Finding that empty cell relies on emptyCellAt, which repeats
 * the grid's padding and gap constants. The clipboard is watched so a paste tile appears only
 * while it holds text.
 */
package cz.torrezo.note

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** Shrinks this modifier's measured height by [by] (never below zero), with no effect on width. */
private fun Modifier.shrinkBottom(by: Dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // The reported height is the measured height minus `by`, and the child is still placed at the
    // top at full size. In IconTile the rest of the chain is `size(42.dp)`, so a folder icon with
    // 5dp takes only a 37dp slot in the column, and a lock icon of 38dp with 3dp takes 35dp. The
    // coerceAtLeast(0) keeps the layout height from going negative when `by` is larger than the
    // child.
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
    // Colours come from the LocalNoteColors composition local, so the tile follows whatever
    // palette the surrounding theme provides.
    val colors = LocalNoteColors.current
    // Square card on top, a 5dp gap, then a one-line date below the card.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The square area is the whole click target: a tap runs onClick and a long press runs
        // onLongClick. The selection badge sits inside this Box and has no handler of its own, so
        // taps on it reach the same handlers.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .combinedClickable(onClick = onClick, onLongClick = onLongClick),
            contentAlignment = Alignment.TopStart,
        ) {
            // Selection tint over the tile content, plus an accent outline drawn 4dp outside it.
            Box(modifier = Modifier.fillMaxSize().drawWithContent {
                // The content is drawn first so that the selection fill and the outline are
                // painted on top of the tile.
                drawContent()
                if (selected) {
                    drawRect(color = colors.accentSelectFill)
                    // The outline rectangle starts 4dp above and to the left of the tile and is
                    // 8dp larger in each dimension. The 2dp stroke is centred on that edge, so it
                    // reaches 5dp outside the tile and lands in the 12dp and 14dp grid gaps.
                    // Nothing here clips, so the outline is not cut at the tile edge.
                    val strokePx = 4.dp.toPx()
                    drawRect(
                        color = colors.accent,
                        topLeft = Offset(-strokePx, -strokePx),
                        size = Size(size.width + strokePx * 2, size.height + strokePx * 2),
                        style = Stroke(2.dp.toPx()),
                    )
                }
            }) {
                // An encrypted note shows a lock tile with its title and its size formatted by
                // humanSize instead of its text. A plain note shows its text preview on the colour
                // chosen by the item's colour index, and a collection shows a folder tile with its
                // note count.
                when (item) {
                    is NoteItem ->
                        if (item.note.isEncrypted) {
                            // The icon is 38dp and its slot is shortened by 3dp through
                            // shrinkBottom, so the title and size lines sit closer under it.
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
            // An 8dp shift right and 8dp up puts the badge over the tile's top-right corner,
            // partly outside the square.
            if (showBadge) SelectionBadge(selected, Modifier.align(Alignment.TopEnd).offset(8.dp, (-8).dp))
        }
        Spacer(Modifier.height(5.dp))
        // Collections get an empty date, but the 14dp Text below still takes its full height. This
        // keeps every tile at the width plus 19dp, which is the TimeLine value that emptyCellAt
        // and DashedCell depend on.
        val date = if (item is NoteItem) tileDate(item.time) else ""
        // Tabular figures keep digits the same width, so dates in neighbouring tiles line up.
        Text(date, Modifier.fillMaxWidth().height(14.dp), style = noteText(11.sp, color = colors.muted, lineHeight = 14.sp, tabular = true), textAlign = TextAlign.Center, maxLines = 1)
    }
}

// Text tile: a bold title line (if any) above the note preview, on the tile colour.
@Composable
private fun TextTile(note: Note, subPath: String, settings: Settings, colorIndex: Int) {
    val colors = LocalNoteColors.current
    // getOrElse falls back to the plain tile colour when the index is outside the palette, for
    // example -1 or an index past the last entry, so a stored colour index that is out of range
    // cannot throw.
    val bg = colors.tileColours.getOrElse(colorIndex) { colors.tile }
    val title = titleOf(subPath, note.displayName)
    val preview = note.preview
    // When the title is non-empty it goes on its own line in semibold strong text, and the preview
    // continues on the next line in the regular preview colour. With no title the preview starts
    // at the top.
    val annotated = buildAnnotatedString {
        if (title.isNotEmpty()) {
            withStyle(SpanStyle(color = colors.textStrong, fontWeight = FontWeight.SemiBold)) { append(title) }
            append('\n')
        }
        append(preview)
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(bg)
            .clipToBounds()
            .padding(horizontal = 8.dp, vertical = 7.dp)
    ) {
        // The line height is 1.25 times the preview size, so a previewSp of 12 gives 15sp lines.
        // At most 12 lines are laid out, and the rest is clipped, not ellipsized.
        Text(
            annotated,
            style = noteText(
                size = settings.previewSp.sp,
                color = colors.textPreview,
                lineHeight = (settings.previewSp * 1.25f).sp,
                mono = settings.monospace
            ),
            maxLines = 12,
            overflow = TextOverflow.Clip,
            softWrap = false
        )
    }
}

/**
 * Centres an icon, a one-line ellipsized title and a smaller count line in the tile. Encrypted
 * notes and collections both use it, with their own icon and size values.
 */
@Composable
private fun IconTile(
    icon: ImageVector,
    label: String,
    size: Dp,
    iconBox: Dp,
    titleStrong: String,
    count: String,
) {
    val colors = LocalNoteColors.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon's bottom is shrunk by iconBox before it is sized.
        val iconMod = Modifier.shrinkBottom(iconBox).size(size)
        Icon(icon, contentDescription = label, modifier = iconMod, tint = colors.iconSoft)
        Text(titleStrong, style = noteText(12.sp, color = colors.textStrong, weight = FontWeight.SemiBold),
            textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(count, style = noteText(11.sp, color = colors.muted), textAlign = TextAlign.Center, maxLines = 1)
    }
}

/** A dashed-border placeholder square with an icon, a label and an optional subtitle, followed by a spacer. */
@Composable
internal fun DashedCell(vector: ImageVector, label: String, subtitle: String, onClick: () -> Unit,) {
    // Draws a square placeholder with the same footprint as TileCell: a dashed outline square with
    // a centred icon and labels, then a spacer as tall as a tile's date line.
    val c = LocalNoteColors.current
    Column {
        Column(Modifier.fillMaxWidth().aspectRatio(1f).clickable(onClick = onClick,)
            .drawWithContent {
                drawContent()
                // Insetting by 0.75dp, half of the 1.5dp stroke, keeps the whole stroke inside the
                // cell, since a stroke is drawn centred on the rectangle edge. The dashes are 6dp
                // on and 5dp off.
                val inset = 0.75.dp.toPx()
                drawRect(color = c.outline, topLeft = Offset(inset, inset),
                    size = androidx.compose.ui.geometry.Size(
                        size.width - 2 * inset, size.height - 2 * inset
                    ),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(6.dp.toPx(), 5.dp.toPx())
                        )
                    )
                )
            }
            .padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                vector, contentDescription = null,
                modifier = Modifier.size(28.dp), tint = c.iconSoft,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                label, style = noteText(12.sp, FontWeight.SemiBold, c.textStrong),
                textAlign = TextAlign.Center, maxLines = 1,
            )
            // An empty subtitle adds no line at all, so the icon and label stay vertically centred
            // on their own.
            if (subtitle.isNotEmpty()) {
                Text(subtitle, style = noteText(11.sp, color = c.muted), maxLines = 1)
            }
        }
        // TimeLine is the 5dp gap plus the 14dp date line under a TileCell, so this cell is
        // exactly as tall as a note tile and both line up in the same grid row.
        Spacer(Modifier.height(TimeLine))
    }
}

/**
 * Shows how many items were moved to the trash, with an Undo pill and a dismiss button. Both
 * actions only call the given callbacks.
 */
@Composable
private fun UndoBar(count: Int, onUndo: () -> Unit, onDismiss: () -> Unit) {
  val colors = LocalNoteColors.current
  DockSurface(52.dp, 26.dp, PaddingValues(start = 18.dp, end = 4.dp)) {
    Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
      // The message takes weight(1f) and ellipsizes, so the Undo and dismiss buttons always keep
      // their full width.
      Text(
        text = "Moved ${countOf(count, "item")} to the trash",
        style = noteText(13.sp, color = colors.text, tabular = true),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f),
      )
      // The Undo pill is 44dp tall and clipped to a 22dp radius before clickable, so the ripple
      // follows the rounded shape.
      Row(
        modifier =
          Modifier.height(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .clickable(onClick = onUndo)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        Icon(NoteIcons.undo, null, modifier = Modifier.size(16.dp), tint = colors.accent)
        Text(
          "Undo",
          style = noteText(14.sp, weight = FontWeight.SemiBold, color = colors.accent),
        )
      }
      NoteIconButton(
        icon = NoteIcons.close,
        description = "Dismiss",
        size = 44.dp,
        tint = colors.muted,
        onClick = onDismiss,
      )
    }
  }
}

/**
 * Draws a 22dp circle: filled with the accent colour and a check icon when selected, or a
 * background-coloured ring with a muted 1.5dp border when not selected.
 */
@Composable
private fun SelectionBadge(selected: Boolean, modifier: Modifier) {
  val colors = LocalNoteColors.current
  Box(
    modifier = modifier
      .size(22.dp)
      .then(
        if (selected) {
          Modifier.background(colors.accent, CircleShape)
        } else {
          Modifier
            .background(colors.bg, CircleShape)
            .border(1.5.dp, colors.muted, CircleShape)
        },
      ),
    contentAlignment = Alignment.Center,
  ) {
    if (selected) {
      Icon(
        NoteIcons.checkBadge,
        "Selected",
        modifier = Modifier.size(14.dp),
        tint = colors.onAccent,
      )
    }
  }
}

/**
 * Rounded, bordered dock panel in the note colors with a theme-aware shadow.
 * Dark themes get a deeper shadow.
 */
@Composable
private fun DockSurface(
    height: androidx.compose.ui.unit.Dp,
    cornerRadius: androidx.compose.ui.unit.Dp,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // One panel shape serves the dock, the action dock and the undo bar, and the caller passes
    // only the height, corner radius and inner padding.
    val c = LocalNoteColors.current
    val shape = RoundedCornerShape(cornerRadius)
    // The shadow comes before the background so it is drawn under the panel. The padding comes
    // last, so the background and border cover the full height while the content is inset.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .shadow(
                elevation = if (c.dark) 12.dp else 8.dp,
                shape = shape,
                ambientColor = c.dockShadow,
                spotColor = c.dockShadow,
            )
            .background(c.dock, shape)
            .border(1.dp, c.dockBorder, shape)
            .padding(contentPadding),
    ) {
        content()
    }
}

// The dock: collections menu button, search field, sort button and an optional new-note button.
@Composable
private fun Dock(
    query: String,
    onQuery: (String) -> Unit,
    onSearchFocus: (Boolean) -> Unit,
    sort: SortOrder,
    onSort: (SortOrder) -> Unit,
    onMenu: () -> Unit,
    onNew: (() -> Unit)?,
) {
    // Draws the search dock used when nothing is selected. The sort menu's open flag is local to
    // the dock, and every other value and action comes from the caller.
    val colors = LocalNoteColors.current
    var menuOpen by remember { mutableStateOf(false) }
    // Swipe up on the Dock to open the collections menu.
    val threshold = with(LocalDensity.current) { 40.dp.toPx() }
    DockSurface(
        DockHeight,
        32.dp,
        PaddingValues(horizontal = 8.dp),
        Modifier.pointerInput(Unit) {
            var drag = 0f
            detectVerticalDragGestures(
                onDragStart = { drag = 0f },
                onDragEnd = { if (drag < -threshold) onMenu() },
                onVerticalDrag = { _, dy -> drag += dy },
            )
        },
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Collections menu button on the left of the search bar.
            NoteIconButton(NoteIcons.menu, "Collections", onMenu)
            // The search field takes all width that the fixed-size buttons leave, through
            // weight(1f).
            SearchField(query, onQuery, onSearchFocus, Modifier.weight(1f))
            // Sort button with a small dropdown.
            Box {
                NoteIconButton(NoteIcons.sort, "Sort", { menuOpen = true })
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                    containerColor = colors.sheet,
                ) {
                    // Every SortOrder value becomes a menu row. The active one is bold with a
                    // check icon, and picking any row reports it through onSort and closes the
                    // menu.
                    SortOrder.entries.forEach { so ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    so.label,
                                    color = colors.text,
                                    fontWeight = if (so == sort) FontWeight.Bold else FontWeight.Normal,
                                )
                            },
                            leadingIcon = {
                                if (so == sort) {
                                    Icon(NoteIcons.check, null, tint = colors.accent, modifier = Modifier.size(18.dp))
                                }
                            },
                            onClick = {
                                onSort(so)
                                menuOpen = false
                            },
                        )
                    }
                }
            }
            // Inline new-note button: a 22dp icon over its word in a 48dp accent circle, a pill where
            // the word is wider.
            if (onNew != null) {
                // defaultMinSize(48dp, 48dp) with a circle clip makes a round button when the
                // content fits. When the "New note" text is wider than 48dp, the same clip gives a
                // stadium-shaped pill.
                Box(
                    modifier = Modifier
                        .defaultMinSize(48.dp, 48.dp)
                        .clip(CircleShape)
                        .background(colors.accent)
                        .clickable { onNew() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon art is a placeholder, so the button shows its word under it.
                    Column(Modifier.padding(horizontal = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(NoteIcons.plus, "New note", Modifier.size(22.dp), tint = colors.onAccent)
                        Text("New note", style = noteText(9.sp, color = colors.onAccent), maxLines = 1)
                    }
                }
            }
        }
    }
}


/**
 * Draws a rounded search field with a leading search icon, a placeholder while empty and a clear
 * button while non-empty. It holds no text of its own: the caller owns the query.
 */
@Composable
private fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier
) {
    val colors = LocalNoteColors.current
    Row(
        modifier = modifier
            .height(44.dp)
            .background(colors.dockField, RoundedCornerShape(22.dp))
            .padding(start = 12.dp, end = if (query.isNotEmpty()) 0.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = NoteIcons.search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.muted
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Focus changes are reported upward. NotesGridScreen stores them as searchFocused and uses
        // that flag to decide whether a tap on the grid only drops focus.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            textStyle = noteText(15.sp, color = colors.text),
            cursorBrush = SolidColor(colors.accent),
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { focus -> onFocusChange(focus.isFocused) },
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn in the same Box, underneath the inner text field,
                    // and only while the query is empty.
                    if (query.isEmpty()) {
                        Text("Search notes", style = noteText(15.sp, color = colors.muted))
                    }
                    innerTextField()
                }
            }
        )
        if (query.isNotEmpty()) {
            // Clearing sends an empty query through the same callback as typing and leaves focus
            // where it is.
            NoteIconButton(NoteIcons.close, "Clear search", { onQueryChange("") }, size = 44.dp, tint = colors.muted)
        }
    }
}

/**
 * Draws the selection action bar: select all, then either rename or colour in the middle slot,
 * then move or restore, then a red delete action. Each action only forwards its callback.
 */
@Composable
private fun ActionDock(
    inTrash: Boolean,
    renameable: Boolean,
    colourable: Boolean,
    onSelectAll: () -> Unit,
    onRename: () -> Unit,
    onColour: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit,
) {
    DockSurface(72.dp, 28.dp, PaddingValues(6.dp)) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ActionCell(
                icon = NoteIcons.selectAll, label = "Select all", onClick = onSelectAll,
            )
            // Rename takes the middle slot when the renameable flag holds, so colour is shown only
            // when the selection is not renameable. NotesGridScreen sets renameable for exactly
            // one selected collection and colourable for a selection made only of notes.
            if (renameable) {
                ActionCell(
                    icon = NoteIcons.rename, label = "Rename", onClick = onRename,
                )
            } else if (colourable) {
                ActionCell(
                    icon = NoteIcons.palette, label = "Colour", onClick = onColour,
                )
            } else {
                ActionCell(
                    icon = NoteIcons.copy, label = "Copy", onClick = {}, enabled = false,
                )
            }
            // In the trash the same move callback is labelled as a restore.
            ActionCell(
                icon = NoteIcons.moveToFolder,
                label = if (inTrash) "Restore to…" else "Move to…",
                onClick = onMove,
            )
            // danger gives this cell a tinted background and the danger foreground colour.
            ActionCell(
                icon = NoteIcons.delete, label = "Delete", onClick = onDelete,
                danger = true,
            )
        }
    }
}

/**
 * Draws one action with an icon over a label. weight(1f) makes all cells in the row share the
 * width equally.
 */
@Composable
private fun RowScope.ActionCell(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    val c = LocalNoteColors.current
    // A disabled cell keeps its colour at 40% alpha, and clickable(enabled = false) ignores taps.
    val tint = (if (danger) c.dangerFg else c.text).copy(alpha = if (enabled) 1f else 0.4f)
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clip(RoundedCornerShape(22.dp))
            .then(if (danger) Modifier.background(c.dangerBg) else Modifier)
            .clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.height(4.dp))
        Text(
            text = label,
            maxLines = 1,
            style = noteText(12.sp, FontWeight.Medium, color = tint),
        )
    }
}

// Optional header item, followed by one item per collection keyed by its URI.
private fun LazyListScope.collectionItems(
    showRoot: Boolean,
    list: List<Collection>,
    rootName: String,
    rootNoteCount: Int,
    collection: Collection?,
    onClick: (Collection?) -> Unit
) {
    // The root row is added only when requested, so the move sheet can leave out the root while
    // already at the root.
    if (showRoot) {
        // The root row uses a fixed key that is separate from the URI keys of the collection rows,
        // so it keeps its place when the list below changes.
        item(key = "") {
            RootCollectionRow(rootName, rootNoteCount, collection, onClick)(this)
        }
    }
    // LazyColumn requires unique keys, so two collections with the same URI string would make it
    // throw. Keying by URI lets a row keep its state when collections are added or removed above
    // it.
    items(
        count = list.size,
        key = { list[it].uri.toString() }
    ) { index ->
        CollectionRowItem(list, collection, onClick)(this, index)
    }
}

/**
 * Draws one collection line: a folder icon, the optional parent path in muted text followed by the
 * name, and the note count at the end. The selected row gets an accent tint.
 */
@Composable
internal fun CollectionRow(
    parent: String,
    name: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit
) {
    val colors = LocalNoteColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .then(
                if (selected) {
                    Modifier.background(colors.accentTint)
                } else {
                    Modifier
                }
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = NoteIcons.folder,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (selected) colors.accent else colors.muted
        )
        Text(
            text = buildAnnotatedString {
                // With parent "work" and name "drafts" the row reads "work/drafts", with "work/"
                // muted. An empty parent shows only the name.
                if (parent.isNotEmpty()) {
                    withStyle(SpanStyle(color = colors.muted)) { append(parent + "/") }
                }
                append(name)
            },
            modifier = Modifier.weight(1f),
            style = noteText(15.sp, color = colors.text),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The count is kept outside the weighted name, so a long name ellipsizes instead of
        // pushing the count off the row.
        Text(
            text = count.toString(),
            style = noteText(13.sp, color = colors.muted, tabular = true)
        )
    }
}

/**
 * Draws a 68dp rounded button with an icon over a label, sharing the row width by weight. Only the
 * icon takes the tint, and the label always uses the text colour.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.SheetAction(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    tint: Color = LocalNoteColors.current.text
) {
    val colors = LocalNoteColors.current
    Column(
        modifier = Modifier
            .weight(1f)
            .height(68.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(colors.sheetButton)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = tint
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = label,
            style = noteText(12.sp, FontWeight.Medium, colors.text),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Draws the sheet for entering a name with its title, hint, field and buttons.
@Composable
private fun NameSheet(
    title: String,
    subtitle: String,
    name: String,
    onNameChange: (String) -> Unit,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Every field value comes from the caller, and typing is reported through onNameChange. Cancel
    // and the sheet's own dismissal both call onDismiss.
    NoteSheet(onDismiss) {
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Column {
                SheetTitle(text = title)
                Text(
                    text = subtitle,
                    style = noteText(size = 13.sp, color = LocalNoteColors.current.muted),
                    modifier = Modifier.padding(top = 4.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Column {
                FieldLabel(text = "Name", modifier = Modifier.padding(bottom = 8.dp))
                NoteField(value = name, onValueChange = onNameChange, placeholder = "name")
            }
            // Confirm is enabled only for a name that is not blank, so "" or "   " cannot be
            // submitted.
            SheetButtons(
                confirm = confirm,
                onConfirm = onConfirm,
                onCancel = onDismiss,
                active = name.isNotBlank(),
            )
        }
    }
}

// Bottom sheet asking the user to confirm an action, with a destructive confirm button.
@Composable
private fun ConfirmSheet(
    title: String,
    body: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The body uses the preview colour with 20sp lines. Cancel and dismissal both call onDismiss.
    val colors = LocalNoteColors.current
    NoteSheet(onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
            SheetTitle(title)
            Text(body, style = noteText(14.sp, color = colors.textPreview, lineHeight = 20.sp))
            SheetButtons(confirm, onConfirm, onDismiss, danger = true)
        }
    }
}

/**
 * The dock's height, also added to the grid's bottom padding so the last row can scroll above the
 * dock.
 */
private val DockHeight = 64.dp

/**
 * The gap between the dock and the bottom of the screen, or the top of the navigation bar or
 * keyboard. It is also part of the grid's bottom padding.
 */
private val DockBottom = 20.dp

/**
 * The left and right content padding of the grid. emptyCellAt repeats it when no item is laid out,
 * so both places must change together.
 */
private val GridSide = 16.dp

/**
 * The grid's top content padding, which emptyCellAt repeats in the same way.
 */
private val GridTop = 8.dp

/**
 * The horizontal gap between grid columns, used both by the grid arrangement and by the hit test's
 * column pitch.
 */
private val GridGapX = 12.dp

/**
 * The vertical gap between grid rows, used both by the grid arrangement and by the hit test's row
 * pitch.
 */
private val GridGapY = 14.dp

/**
 * A 5dp spacer plus a 14dp date line, so every cell is its width plus 19dp tall.
 */
private val TimeLine = 5.dp + 14.dp

/**
 * The height reserved for the gesture hint line above the dock, added to the grid padding only
 * while hints are on.
 */
private val HintHeight = 20.dp

/**
 * Hit-test of the empty space under the notes: whether the point falls
 * into one of the grid cells past the last item.
 */
private fun emptyCellAt(pos: Offset, grid: LazyGridState, columns: Int,
                        count: Int, gridWidthPx: Int, density: Density): Boolean {
    // with(density) lets the dp constants be converted to pixels directly in the lines below.
    with(density) {
        // The cell size and origin are measured from the first mounted item when there is one,
        // otherwise derived from the grid width.
        val firstItem = grid.layoutInfo.visibleItemsInfo.firstOrNull()
        val cellW: Float
        val cellH: Float
        val insetLeft: Float
        val insetTop: Float // in the content coordinates
        val contentInfo = grid.layoutInfo
        if (firstItem != null) {
            cellW = firstItem.size.width.toFloat()
            cellH = firstItem.size.height.toFloat()
            // This walks back from the item to column 0. An item in column 1 at x=200 with
            // cellW=160 and a 24px gap gives 200 - 184 = 16px, the left padding.
            insetLeft = firstItem.offset.x.toFloat() - firstItem.column * (cellW + GridGapX.toPx())
            // Adding beforeContentPadding puts the item offset into the coordinates of the grid's
            // box, and subtracting whole row pitches walks back to where row 0 would be. For row 3
            // with cellH 300, a 28px gap, an item y of -50 and a padding of 16, insetTop = -50 +
            // 16 - 984 = -1018, so scrolled-away rows are still counted.
            insetTop = firstItem.offset.y + contentInfo.beforeContentPadding -
                firstItem.row * (cellH + GridGapY.toPx())
        } else {
            // With nothing laid out, the cell width comes from the grid width. For 1080px at
            // density 3 with 3 columns: (1080 - 96 - 72) / 3 = 304px, and the height is 304 + 57 =
            // 361px.
            cellW = (gridWidthPx - 2 * GridSide.toPx() - (columns - 1) * GridGapX.toPx()) / columns
            cellH = cellW + TimeLine.toPx()
            insetLeft = GridSide.toPx()
            insetTop = GridTop.toPx()
        }
        val x = pos.x - insetLeft
        val y = pos.y - insetTop
        if (x < 0f || y < 0f) return false // before the first cell
        // The column and row are found by dividing by the cell size plus the gap. With cellW 304
        // and a 36px gap the pitch is 340, so x=400 is column 1, and 400 - 340 = 60 is less than
        // 304, so the point is inside that cell.
        val col = (x / (cellW + GridGapX.toPx())).toInt()
        val row = (y / (cellH + GridGapY.toPx())).toInt()
        if (x - col * (cellW + GridGapX.toPx()) >= cellW) return false // in the gap
        if (y - row * (cellH + GridGapY.toPx()) >= cellH) return false
        // col < columns rejects the padding past the last column. The cell index must be at or
        // past count: with 7 cells and 3 columns, row 2 col 1 is 7 and counts as empty, while row
        // 2 col 0 is 6 and does not. No row limit applies, so any cell-shaped spot below the last
        // row counts.
        return col < columns && row * columns + col >= count
    }
}

/**
 * The short wording shown in the sort menu and after the item count in the header.
 */
internal val SortOrder.label: String
    get() = when (this) {
        SortOrder.DATE_DESC -> "newest first"
        SortOrder.DATE_ASC -> "oldest first"
        SortOrder.NAME_ASC -> "name A–Z"
        SortOrder.NAME_DESC -> "name Z–A"
    }

/**
 * The open collection's path is shown as is, or, in the trash, as "Trash" followed by the path
 * with the trash prefix removed. When no collection is open the root name is shown.
 */
private fun title(uiState: UiState) =
    uiState.current?.path
        ?.let { if (uiState.inTrash) "Trash${it.removePrefix(NotesRepository.TRASH)}" else it }
        ?: uiState.rootName

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotesGridScreen(vm: NotesViewModel, onOpenNote: (Note) -> Unit, onOpenSettings: () -> Unit) {
    // The State object is kept as well as its delegated value, because NotesGridContent receives
    // the State itself and not a snapshot of UiState.
    val uiState = vm.state.collectAsState()
    val state by uiState
    val colors = LocalNoteColors.current

    var collectionsOpen by remember { mutableStateOf(false) }
    // Several sheet flags are kept both as MutableState objects and as delegated vars, so that
    // helpers such as renameCollectionOrCurrent, ColourPicker and NotesGridContent can receive the
    // state object while local code reads and writes the var. A null name means the new-collection
    // sheet is closed, and "" opens it empty.
    val newCollectionState = remember { mutableStateOf<String?>(null) }
    var newCollectionName by newCollectionState
    val renamingState = remember { mutableStateOf<Collection?>(null) }
    var renaming by renamingState
    val renameTextState = remember { mutableStateOf("") }
    var renameText by renameTextState
    // True when the rename started from the header for the open collection. False when a single
    // collection was picked in the grid, so renameCollectionOrCurrent picks the matching view
    // model call.
    val renamingCurrentState = remember { mutableStateOf(false) }
    var renamingCurrent by renamingCurrentState
    var confirmDelete by remember { mutableStateOf(false) }
    val colourSheetState = remember { mutableStateOf(false) }
    var colourSheet by colourSheetState
    var moveSelection by remember { mutableStateOf(false) }

    val current = state.current
    val selecting = state.selecting
    val focusManager = LocalFocusManager.current
    var searchFocused by remember { mutableStateOf(false) }

    // The view model watches for changes only while the screen is resumed: watching starts on
    // resume and stops on pause or when the effect leaves composition.
    LifecycleResumeEffect(Unit) {
        vm.startWatching()
        onPauseOrDispose { vm.stopWatching() }
    }

    // Back steps up the tree; at the root it is left to the system (dropping out of the app).
    BackHandler(selecting) { vm.clearSelection() }
    // The three back handlers have conditions that exclude each other, checked in this order:
    // clear the selection, then clear a non-empty query together with the keyboard focus, then go
    // up one level when the stack is not empty.
    BackHandler(!selecting && state.query.isNotEmpty()) {
        vm.setQuery("")
        focusManager.clearFocus()
    }
    BackHandler(!selecting && state.query.isEmpty() && state.stack.isNotEmpty()) { vm.goUp() }

    // The confirm action passes the current name to createCollection and then closes the sheet by
    // setting the name back to null.
    newCollectionName?.let { name ->
        NameSheet(
            title = "New collection",
            subtitle = "In ${current?.path ?: state.rootName}",
            name = name,
            onNameChange = { newCollectionName = it },
            confirm = "Create",
            onConfirm = { vm.createCollection(name); newCollectionName = null },
            onDismiss = { newCollectionName = null },
        )
    }
    // The rename sheet edits renameText, seeded by whichever action opened it. Dismissing also
    // resets renamingCurrent so the next rename starts from the grid case.
    renaming?.let { target ->
        NameSheet(
            title = "Rename collection", subtitle = target.path,
            name = renameText, onNameChange = { renameText = it },
            confirm = "Rename",
            onConfirm = { renameCollectionOrCurrent(vm, target, renamingCurrentState, renameTextState, renamingState) },
            onDismiss = { renaming = null; renamingCurrent = false },
        )
    }

    // "From clipboard" is only offered while the clipboard holds text. The flag is
    // refreshed whenever the window regains focus and on every clip change.
    val context = LocalContext.current
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    var clipText by remember { mutableStateOf(false) }
    // The non-null assertion makes the screen fail at once if the system returns no clipboard
    // service.
    val clipboard = remember { context.getSystemService(ClipboardManager::class.java)!! }

    // Only plain text counts here. A clip with any other MIME type, or no clip, sets the flag to
    // false and hides the paste tile.
    fun checkClip() {
        clipText = clipboard.hasPrimaryClip() &&
            clipboard.primaryClipDescription?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) == true
    }

    // Keyed on focus, the effect runs again on every change but checks the clipboard only when
    // focus returns.
    LaunchedEffect(windowFocused) {
        if (windowFocused) checkClip()
    }
    // The listener is added once for the screen's lifetime in composition and removed on dispose,
    // so it is not left registered with the system clipboard.
    DisposableEffect(Unit) {
        val listener = ClipboardManager.OnPrimaryClipChangedListener { checkClip() }
        clipboard.addPrimaryClipChangedListener(listener)
        onDispose { clipboard.removePrimaryClipChangedListener(listener) }
    }

    // The grid ends with "new" cells: note and collection, plus paste when there is text.
    val canCreate = !selecting && !state.inTrash && state.query.isEmpty()
    val showPaste = canCreate && clipText
    val extraCells = (if (canCreate) 2 else 0) + (if (showPaste) 1 else 0)

    // This sheet is opened only from the trash. Confirming deletes the selection and closes the
    // sheet, and cancelling just closes it.
    if (confirmDelete) {
        ConfirmSheet(
            "Delete ${countOf(state.selected.size, "item")} for good?",
            "This cannot be undone.",
            "Delete",
            { vm.deleteSelected(); confirmDelete = false },
            { confirmDelete = false },
        )
    }

    if (colourSheet) {
        // Collects the distinct colour indexes of the selected notes, leaving out selected
        // collections, so the picker can show which colours the selection already uses.
        val selectedColours = state.items.filter { it.key in state.selected }
            .filterIsInstance<NoteItem>().map { it.colour }.toSet()
        NoteSheet(onDismiss = { colourSheet = false }) {
            ColourPicker(selectedColours, vm, colors, colourSheetState)(this)
        }
    }

    if (moveSelection) {
        // The open collection is left out of the targets, and the root row is offered only when a
        // collection is open. A null current is passed, so the list marks no collection as the
        // current one.
        val targets = state.collections.filter { it.uri != current?.uri }
        NoteSheet(
            onDismiss = { moveSelection = false },
            horizontalPadding = 12.dp,
            bottomPadding = 20.dp,
        ) {
            SheetTitle(
                "Move ${countOf(state.selected.size, "item")} to\u2026",
                Modifier.padding(horizontal = 12.dp),
            )
            Spacer(Modifier.height(12.dp))
            CollectionList(
                state.rootName, state.rootNoteCount, targets, null, current != null,
                { target ->
                    vm.moveSelected(target)
                    moveSelection = false
                },
            )
        }
    }

    if (collectionsOpen) {
        // skipPartiallyExpanded makes the sheet open fully instead of stopping at half height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        val scope = rememberCoroutineScope()

        // Hides the sheet, then closes it and runs the follow-up action.
        fun dismissThen(then: () -> Unit) {
            // invokeOnCompletion runs even if the hide animation is cancelled. The flag is cleared
            // and the follow-up action runs only after the sheet is gone, so a sheet it opens,
            // such as the new-collection one, does not overlap the hiding sheet.
            scope.launch { sheetState.hide() }.invokeOnCompletion {
                collectionsOpen = false
                then()
            }
        }

        CollectionsSheet(
            state,
            sheetState,
            { collectionsOpen = false },
            { collection -> dismissThen { vm.openCollection(collection) } },
            { dismissThen { newCollectionName = "" } },
            { dismissThen { vm.openTrash() } },
            { dismissThen(onOpenSettings) },
        )
    }

    // The dispatcher can be null when no owner is provided. A right swipe then does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val swipeThreshold = with(LocalDensity.current) { 96.dp.toPx() }

    Box(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            // A horizontal swipe to the right past the threshold acts as back.
            .pointerInput(Unit) {
                var dragged = 0f
                // Rightward movement adds positive amounts. Only a drag whose total passes 96dp,
                // checked when the drag ends, is dispatched as a back press.
                detectHorizontalDragGestures(
                    onDragStart = { dragged = 0f },
                    onDragEnd = { if (dragged > swipeThreshold) backDispatcher?.onBackPressed() },
                ) { _, dragAmount -> dragged += dragAmount }
            }
    ) {
        Column(Modifier.fillMaxSize()) {
            // The header title is clickable for renaming only when a collection is open and the
            // trash is not being shown. The click seeds the field with the current name and marks
            // the rename as one for the open collection.
            Header(
                state,
                vm::clearSelection,
                if (current != null && !state.inTrash) {
                    {
                        renameText = current.name
                        renaming = current
                        renamingCurrent = true
                    }
                } else null,
            )

            // Keyed on selecting, the connection is rebuilt, with its pull total reset, whenever
            // selection starts or ends. The lambda also refuses to open the sheet during a
            // selection.
            val pullUp = remember(selecting) {
                PullUpToOpen {
                    if (!selecting) collectionsOpen = true
                }
            }
            val gridState = rememberLazyGridState()
            // A newly opened folder's or collection's listing shows from its first item: while the
            // list was empty, the grid held on to the keyed create tiles and would keep them in view.
            LaunchedEffect(gridState) {
                // drop(1) skips the first value, so the initial composition never forces a scroll.
                // Opening a collection emits (path, false) while its listing is empty and then
                // (path, true) once items arrive, and only that second value scrolls to item 0.
                snapshotFlow { state.current?.path to state.items.isNotEmpty() }.drop(1)
                    .collect { (_, listed) -> if (listed) gridState.requestScrollToItem(0) }
            }
            val density = LocalDensity.current

            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    // Tapping outside the search field drops its focus; tapping an
                    // empty cell starts a new note.
                    .pointerInput(selecting, state.inTrash) {
                        detectTapGestures { offset ->
                            if (searchFocused) {
                                // A tap while the search field has focus only drops the focus,
                                // even if it lands on an empty cell.
                                focusManager.clearFocus()
                            } else if (!selecting && !state.inTrash &&
                                emptyCellAt(
                                    offset, gridState, state.settings.columns,
                                    state.items.size + extraCells, size.width, density,
                                )
                            ) {
                                // createNote returns the new note, which is opened at once through
                                // onOpenNote.
                                onOpenNote(vm.createNote())
                            }
                        }
                    }
                    .nestedScroll(pullUp)
            ) {
                // union takes the larger of the navigation bar and keyboard insets. With no hints
                // and a 48dp navigation bar, the bottom padding is 64 + 20 + 16 + 48 = 148dp,
                // which lets the last row scroll clear of the overlaid dock.
                val bottomInset = WindowInsets.navigationBars.union(WindowInsets.ime)
                    .asPaddingValues().calculateBottomPadding()
                LazyVerticalGrid(
                    columns = GridCells.Fixed(state.settings.columns),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(
                        start = GridSide, top = GridTop, end = GridSide,
                        bottom = DockHeight + DockBottom + 16.dp + bottomInset +
                            if (state.settings.gestureHints) HintHeight else 0.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(GridGapY),
                    horizontalArrangement = Arrangement.spacedBy(GridGapX),
                    // The items, then the new-note and new-collection tiles, then paste.
                    content = NotesGridContent(
                        canCreate, showPaste, uiState, selecting, vm, onOpenNote, newCollectionState, clipboard, context,
                    ),
                )
            }
        }

        // This column is drawn over the grid at the bottom and is raised by the navigation bar and
        // the keyboard, so the dock stays above both.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(start = 12.dp, end = 12.dp, bottom = DockBottom)
        ) {
            // While an undo is pending, its bar stacks above the dock with a 10dp gap.
            state.undo?.let { undo ->
                UndoBar(undo.items.size, vm::undoTrash, vm::dismissUndo)
                Spacer(Modifier.height(10.dp))
            }
            if (state.settings.gestureHints) {
                HintLine(
                    "swipe up: collections \u00b7 swipe right: back",
                    Modifier.height(HintHeight).padding(bottom = 6.dp),
                )
            }
            if (selecting) {
                // Only selected keys that are in the current listing count. A single selected
                // collection enables rename, and a selection made only of notes enables colour.
                val selected = state.items.filter { it.key in state.selected }
                val single = selected.singleOrNull() as? CollectionItem
                ActionDock(
                    state.inTrash,
                    single != null,
                    selected.isNotEmpty() && selected.all { it is NoteItem },
                    vm::selectAll,
                    {
                        // Renaming from here leaves renamingCurrent false, so the chosen
                        // collection is renamed and not the open one.
                        if (single != null) {
                            renameText = single.collection.name
                            renaming = single.collection
                        }
                    },
                    { colourSheet = true },
                    { moveSelection = true },
                    {
                        // In the trash a delete asks for confirmation first. Elsewhere
                        // deleteSelected is called directly, with no sheet.
                        if (state.inTrash) confirmDelete = true
                        else vm.deleteSelected()
                    },
                )
            } else {
                Dock(
                    state.query,
                    vm::setQuery,
                    { searchFocused = it },
                    state.sort,
                    vm::setSort,
                    {
                        // Focus is cleared first so the keyboard is dismissed before the
                        // collections sheet opens.
                        focusManager.clearFocus()
                        collectionsOpen = true
                    },
                    if (state.inTrash) null else {
                        { onOpenNote(vm.createNote()) }
                    },
                )
            }
        }
    }
}

/**
 * These read and write pairs only get or set a MutableState value, so top-level helpers that
 * receive the state objects, such as renameCollectionOrCurrent and dismissThen, can work with
 * them.
 */
private fun readSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readQuery(state: MutableState<String>): String = state.value

private fun readCollection(state: MutableState<Collection?>): Collection? = state.value

private fun readName(state: MutableState<String>): String = state.value

private fun writeCollection(state: MutableState<Collection?>, value: Collection?) {
    state.value = value
}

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

private fun readNewCollection(state: MutableState<String?>): String? = state.value

private fun writeNewCollection(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readPasteAllowed(state: MutableState<Boolean>): Boolean = state.value

private fun writePasteAllowed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Renames either the open collection or the given one, depending on the renamingCurrent flag,
 * always using the current text in the name state.
 */
internal fun renameCollectionOrCurrent(
    model: NotesViewModel,
    collection: Collection,
    renamingCurrent: MutableState<Boolean>,
    name: MutableState<String>,
    renaming: MutableState<Collection?>,
) {
    // The flag is read at confirm time, so it decides the branch even if the target collection was
    // captured earlier.
    if (readRenamingCurrent(renamingCurrent)) {
        model.renameCurrentCollection(readName(name))
    } else {
        model.renameCollection(collection, readName(name))
    }
    // The renaming target and flag are reset on both branches, so the rename dialog closes
    // whichever target was renamed.
    writeCollection(renaming, null)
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
    // Only the first clip item is used, coerced to text with the given context. Any failure on the
    // way gives null.
    val text = runCatching { manager.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString() }.getOrNull()
    // Null, empty or whitespace-only clipboard text creates nothing. Otherwise the new note is
    // created with the text and handed to onCreate.
    if (!text.isNullOrBlank()) onCreate(model.createNote(text))
}

/**
 * Hides the sheet with its animation, and once that job completes, cancelled or not, marks the
 * sheet closed and runs the function. The order keeps the follow-up action from running while the
 * sheet is still on screen.
 */
private fun dismissThen(
    scope: CoroutineScope,
    sheetState: SheetState,
    showSheet: MutableState<Boolean>,
    function: () -> Unit,
) {
    scope.launch { sheetState.hide() }.invokeOnCompletion {
        writeSheetOpen(showSheet, false)
        function()
    }
}

/**
 * Fills the grid: one keyed cell per listed item, then the create tiles and the paste tile when
 * their flags allow. The items list is read from the State once, when the section is built.
 */
internal fun buildGridSection(
    showNew: Boolean,
    showPaste: Boolean,
    state: State<UiState>,
    selecting: Boolean,
    model: NotesViewModel,
    onCreate: (Note) -> Unit,
    newCollection: MutableState<String?>,
    manager: ClipboardManager,
    context: Context,
    grid: LazyGridScope,
) {
    // Grid items first, then the optional create and paste tiles.
    val items = state.value.items
    // Each cell is keyed by its item's key, so the grid keeps scroll position and cell state when
    // items are reordered or removed.
    grid.items(
        items.size,
        key = { items[it].key },
    ) { index ->
        GridItemContent(
            items, selecting, model, onCreate, state,
        )(this, index)
    }

    // The two create tiles always come in this order, new note then new collection, with paste
    // last. That gives the two or three trailing cells that extraCells counts.
    if (showNew) {
        grid.item(key = NEW_NOTE_KEY) { NewNoteTile(onCreate, model)(this) }
        grid.item(key = NEW_COLLECTION_KEY) { NewCollectionTile(newCollection)(this) }
    }
    if (showPaste) {
        grid.item(key = PASTE_KEY) { PasteTile(manager, context, onCreate, model)(this) }
    }
}

/**
 * The same rule as the action dock's delete: confirm first in the trash, delete at once elsewhere.
 */
private fun deleteOrConfirm(
    model: NotesViewModel,
    state: State<UiState>,
    confirmDelete: MutableState<Boolean>,
) {
    if (state.value.inTrash) {
        writeConfirmDelete(confirmDelete, true)
    } else {
        model.deleteSelected()
    }
}

private fun createNoteAndOpen(onCreate: (Note) -> Unit, model: NotesViewModel) {
    onCreate(model.createNote())
}

/**
 * Draws the top bar. During a selection it shows the selected count and a cancel button, and
 * otherwise the location title with the item count and sort order.
 */
@Composable
private fun Header(state: UiState, onCancelSelection: () -> Unit, onRenameCurrent: (() -> Unit)?) {
    val c = LocalNoteColors.current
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
                style = noteText(16.sp, FontWeight.SemiBold, c.accent, mono = true),
            )
            NoteIconButton(NoteIcons.close, "Cancel selection", onClick = onCancelSelection, size = 44.dp)
        } else {
            Text(
                title(state),
                modifier = Modifier
                    .weight(1f)
                    .then(
                        if (onRenameCurrent != null) {
                            // The 10dp vertical padding goes inside the clip and click area, so
                            // the title's touch target grows while the row stays 44dp tall.
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(onClick = onRenameCurrent)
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
            // Shows, for example, "12 items · newest first", assuming countOf produces that
            // wording. The count is the size of the current listing.
            Text(
                "${countOf(state.items.size, "item")} · ${state.sort.label}",
                maxLines = 1,
                style = noteText(12.sp, mono = true, color = c.muted),
            )
        }
    }
}

/**
 * A null name is turned into an empty string before createCollection, and the name state is set to
 * null afterwards, which closes the sheet.
 */
private fun createCollectionAndDismiss(model: NotesViewModel, newCollection: MutableState<String?>) {
    model.createCollection(readNewCollection(newCollection).orEmpty())
    writeNewCollection(newCollection, null)
}

/**
 * Calls [onOpen] when the user keeps pulling up after the grid has reached its end (or can't
 * scroll at all): the scroll the grid leaves over is summed until it passes [PULL_PX].
 */
private class PullUpToOpen(private val onOpen: () -> Unit) : NestedScrollConnection {
    /**
     * The overscroll gathered so far in the current drag, in pixels.
     */
    private var pulled = 0f

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // A finger moving up gives a negative y; what the grid didn't consume is the overscroll.
        if (source == NestedScrollSource.UserInput && available.y < 0f) {
            pulled -= available.y
            if (pulled > PULL_PX) {
                pulled = 0f
                onOpen()
            }
        }
        // Returning zero consumes nothing, so the leftover scroll still reaches any parent.
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        // Resetting at the fling that ends a drag means the 160px must be pulled within a single
        // gesture.
        pulled = 0f
        return Velocity.Zero
    }

    companion object {
        /**
         * The threshold is in raw pixels, not dp, so the physical pull distance differs between
         * screen densities.
         */
        const val PULL_PX = 160f
    }
}

/**
 * The create and paste tile keys start with a NUL character, which keeps them apart from item keys
 * that do not start with one.
 */
private const val NEW_NOTE_KEY = "\u0000new"

private const val NEW_COLLECTION_KEY = "\u0000newcol"

private const val PASTE_KEY = "\u0000paste"

private val CollectionDepthStep = 16.dp

private val CollectionRowHeight = 44.dp

/**
 * Lists the root and all collections in a sheet, highlights the current one, and offers new
 * collection, trash and settings. Each choice only forwards to its callback.
 */
@Composable
private fun CollectionsSheet(
    state: UiState,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    onOpen: (Collection?) -> Unit,
    onNew: () -> Unit,
    onTrash: () -> Unit,
    onSettings: () -> Unit
) {
    val c = LocalNoteColors.current
    // Fill most of the screen — but grow only to fit the rows (no blank gap),
    // scrolling in-sheet once they'd overflow.
    val listMaxHeight = (LocalConfiguration.current.screenHeightDp * 0.76f).dp
    NoteSheet(onDismiss, sheetState, 12.dp, 20.dp) {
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
                // The root location is capped at 140dp wide and aligned to the end, so a long
                // location wraps instead of crowding the title.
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
                // Only the new-collection action passes the accent tint. The other two use the
                // default text colour.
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
    onOpen: (Collection?) -> Unit,
    modifier: Modifier = Modifier
) {
    // "All notes" (the root) sits at the top and opens the root when picked; a null current
    // highlights it. Each collection row is highlighted when it is the current one.
    LazyColumn(modifier) {
        // The rows come from collectionItems, so this list and the move sheet share the same
        // root-row and key rules.
        collectionItems(showRoot, collections, rootName, rootNoteCount, current, onOpen)
    }
}
