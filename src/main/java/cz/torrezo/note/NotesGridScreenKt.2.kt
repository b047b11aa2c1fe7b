package cz.torrezo.note

import android.content.ClipDescription
import android.content.ClipboardManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch

private val DockHeight = 64.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotesGridScreen(vm: NotesViewModel, onOpenNote: (Note) -> Unit, onOpenSettings: () -> Unit) {
    val state by vm.state.collectAsState()
    val colors = LocalNoteColors.current

    var collectionsOpen by remember { mutableStateOf(false) }
    var newCollectionName by remember { mutableStateOf<String?>(null) }
    var renaming by remember { mutableStateOf<Collection?>(null) }
    var renameText by remember { mutableStateOf("") }
    var renamingCurrent by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var colourSheet by remember { mutableStateOf(false) }
    var moveSelection by remember { mutableStateOf(false) }

    val current = state.current
    val selecting = state.selecting
    val focusManager = LocalFocusManager.current
    var searchFocused by remember { mutableStateOf(false) }

    // Watching runs only while resumed, and stops on pause or when the screen leaves composition.
    LifecycleResumeEffect(Unit) {
        vm.startWatching()
        onPauseOrDispose { vm.stopWatching() }
    }

    // Back steps up the tree; at the root it is left to the system (dropping out of the app).
    BackHandler(selecting) { vm.clearSelection() }
    // The three back handlers have mutually exclusive conditions, so only one is ever enabled.
    // Clearing a selection wins over clearing the query, which wins over going up.
    BackHandler(!selecting && state.query.isNotEmpty()) {
        vm.setQuery("")
        focusManager.clearFocus()
    }
    BackHandler(!selecting && state.query.isEmpty() && state.stack.isNotEmpty()) { vm.goUp() }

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
    renaming?.let { target ->
        NameSheet(
            title = "Rename collection", subtitle = target.path,
            name = renameText, onNameChange = { renameText = it },
            confirm = "Rename",
            onConfirm = {
                vm.renameCollection(target, renameText, renamingCurrent)
                renamingCurrent = false
                renaming = null
            },
            onDismiss = { renaming = null; renamingCurrent = false },
        )
    }

    // "From clipboard" is only offered while the clipboard holds text. The flag is
    // refreshed whenever the window regains focus and on every clip change.
    val context = LocalContext.current
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    var clipText by remember { mutableStateOf(false) }
    val clipboard = remember { context.getSystemService(ClipboardManager::class.java) }

    fun checkClip() {
        clipText = clipboard.hasPrimaryClip() &&
            clipboard.primaryClipDescription?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) == true
    }

    // Rechecked when the window gains focus, because the clipboard can change while the app is in
    // the background.
    LaunchedEffect(windowFocused) {
        if (windowFocused) checkClip()
    }
    DisposableEffect(Unit) {
        val listener = ClipboardManager.OnPrimaryClipChangedListener { checkClip() }
        clipboard.addPrimaryClipChangedListener(listener)
        // The listener must be removed when the screen leaves composition, or the clipboard
        // service keeps holding it.
        onDispose { clipboard.removePrimaryClipChangedListener(listener) }
    }

    // The grid ends with "new" cells: note and collection, plus paste when there is text.
    val canCreate = !selecting && !state.inTrash && state.query.isEmpty()
    val showPaste = canCreate && clipText
    // Must equal the number of cells appended after state.items below: 2 for the new note and
    // collection tiles, plus 1 for paste. emptyCellAt counts occupied cells from it, so 5 items
    // with paste shown gives 8 cells. With 3 columns that leaves the third slot of the last row
    // empty, and a tap there creates a note.
    val extraCells = (if (canCreate) 2 else 0) + (if (showPaste) 1 else 0)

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
        // Only notes contribute a colour. More than one entry in the set means the selection is
        // mixed.
        val selectedColours = state.items.filter { it.key in state.selected }
            .filterIsInstance<NoteItem>().map { it.colour }.toSet()
        NoteSheet(onDismiss = { colourSheet = false }) {
            ColourPicker(selectedColours, colors) { colour ->
                vm.setColourSelected(colour)
                colourSheet = false
            }
        }
    }

    if (moveSelection) {
        // The collection already open is not offered, since moving there would change nothing.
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
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        val scope = rememberCoroutineScope()

        // Hides the sheet, then closes it and runs the follow-up action.
        fun dismissThen(then: () -> Unit) {
            // invokeOnCompletion runs whether hide finishes or is cancelled. The sheet stays
            // composed while it animates away and is removed only afterwards.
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

    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // The threshold is in pixels so the swipe covers the same physical distance on any density.
    val swipeThreshold = with(LocalDensity.current) { 96.dp.toPx() }

    Box(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            // A horizontal swipe to the right past the threshold acts as back.
            .pointerInput(Unit) {
                // The sum is signed, so dragging left then right nets out. Only a net rightward
                // drag beyond the threshold counts as back.
                var dragged = 0f
                detectHorizontalDragGestures(
                    onDragStart = { dragged = 0f },
                    onDragEnd = { if (dragged > swipeThreshold) backDispatcher?.onBackPressed() },
                ) { _, dragAmount -> dragged += dragAmount }
            }
    ) {
        Column(Modifier.fillMaxSize()) {
            Header(
                state,
                vm::clearSelection,
                if (current != null && !state.inTrash) {
                    {
                        // renamingCurrent marks that the collection being renamed is the one
                        // currently open.
                        renameText = current.name
                        renaming = current
                        renamingCurrent = true
                    }
                } else null,
            )

            // Keyed on selecting so the callback sees the current value. While selecting, pulling
            // up does not open collections.
            val pullUp = remember(selecting) {
                PullUpToOpen {
                    if (!selecting) collectionsOpen = true
                }
            }
            val gridState = rememberLazyGridState()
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
                                focusManager.clearFocus()
                            } else if (!selecting && !state.inTrash &&
                                emptyCellAt(
                                    offset, gridState, state.settings.columns,
                                    state.items.size + extraCells, size.width, density,
                                )
                            ) {
                                // size.width is this box's width in pixels, the same space as the
                                // tap offset.
                                onOpenNote(vm.createNote())
                            }
                        }
                    }
                    .nestedScroll(pullUp)
            ) {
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
                ) {
                    items(state.items, key = { it.key }) { item ->
                        GridTile(item, item.key in state.selected, selecting, vm, onOpenNote)
                    }
                    if (canCreate) {
                        item { NewNoteTile { onOpenNote(vm.createNote()) } }
                        item { NewCollectionTile { newCollectionName = "" } }
                    }
                    if (showPaste) {
                        item {
                            PasteTile {
                                // coerceToText also turns non-text clips into text. If the clip is
                                // gone by the time of the tap, the note starts empty.
                                val text = clipboard.primaryClip?.getItemAt(0)
                                    ?.coerceToText(context)?.toString().orEmpty()
                                onOpenNote(vm.createNote(text))
                            }
                        }
                    }
                }
            }
        }

        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(start = 12.dp, end = 12.dp, bottom = DockBottom)
        ) {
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
                val selected = state.items.filter { it.key in state.selected }
                // Non-null only when exactly one item is selected and it is a collection. A single
                // note gives null.
                val single = selected.singleOrNull() as? CollectionItem
                ActionDock(
                    state.inTrash,
                    single != null,
                    selected.isNotEmpty() && selected.all { it is NoteItem },
                    vm::selectAll,
                    {
                        if (single != null) {
                            // Renaming from a selection leaves renamingCurrent false.
                            renameText = single.collection.name
                            renaming = single.collection
                        }
                    },
                    { colourSheet = true },
                    { moveSelection = true },
                    {
                        // Items already in trash are deleted for good, so confirmation is asked
                        // first. Elsewhere they move to trash and the undo bar can restore them.
                        if (state.inTrash) confirmDelete = true
                        else vm.trashSelected()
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
                        // Search focus is dropped before the sheet opens.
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
