package cz.torrezo.note

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val LinkRe = Regex("""(?:https?://|www\.)[^\s<>"'()\[\]{}]+""")

// ── screen ──────────────────────────────────────────────────────────────────

/** Date stamps: day only, and day with minutes. */
private val DateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
private val DateTimeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)

@Composable
fun EditScreen(vm: NotesViewModel, noteUri: String, onClose: () -> Unit) {
    val note = remember { vm.loadNote(Uri.parse(noteUri)) }
    // Closing from an effect runs after this composition, so onClose is not called in the middle
    // of composing; returning early keeps the rest of the screen from using a null note.
    if (note == null) { LaunchedEffect(Unit) { onClose() }; return }
    val c = LocalNoteColors.current
    val scope = rememberCoroutineScope()
    val s by vm.state.collectAsState()

    var currentNote by remember { mutableStateOf(note) }
    var displayName by remember { mutableStateOf(currentNote.displayName ?: "") }
    var body by remember { mutableStateOf<String?>(null) }
    var saved by remember { mutableStateOf<String?>(null) }
    var lastIso by remember { mutableStateOf(note.lastModified) }
    var key by remember { mutableStateOf<CharArray?>(null) }
    // Encrypted notes open behind the unlock sheet.
    var prompt by remember { mutableStateOf(if (note.isEncrypted) Prompt.UNLOCK else null) }
    var passphrase by remember { mutableStateOf<String?>(null) }
    var deriving by remember { mutableStateOf(false) }
    val saveMutex = remember { Mutex() }
    val bodyFocus = remember { FocusRequester() }

    var meta by remember { mutableStateOf(vm.noteMeta(note)) }
    var openDrawer by remember { mutableStateOf(false) }
    var fieldValue by remember { mutableStateOf(TextFieldValue()) }
    val fm = LocalFocusManager.current

    // Saves pending text and name changes, then leaves the screen.
    fun close() {
        scope.launch {
            saveMutex.withLock {
                val text = body
                val name = displayName.trim()
                // A null body means the note was never loaded or unlocked, so nothing is written
                // and the file is never overwritten with empty text.
                if (text != null && (text != saved || name != note.displayName.orEmpty())) {
                    // A blank name is stored as null rather than as an empty string.
                    val updated = vm.writeNote(currentNote, text, key, name.ifEmpty { null })
                    if (updated != null) {
                        currentNote = updated
                        saved = text
                        lastIso = updated.lastModified
                    }
                }
            }
            // The screen leaves even when the write returned null, so a failed save does not trap
            // the user here.
            onClose()
        }
    }

    // Clearing focus first hides the keyboard before the drawer opens.
    fun openTools() {
        fm.clearFocus()
        openDrawer = true
    }

    fun setMeta(next: NoteMeta) {
        meta = next
        // Local state is updated first, so the tint and body reflect the change right away.
        vm.setMeta(currentNote, next)
    }

    // Replaces the current selection of the body with the given text.
    fun insert(text: String) {
        // The selection is clamped because it may point past the end of the current body text. For
        // example, inserting "X" into "abc" with 1..2 selected gives "aXc" with the cursor at 2.
        val current = fieldValue.copy(text = body.orEmpty())
        val start = current.selection.min.coerceIn(0, current.text.length)
        val end = current.selection.max.coerceIn(0, current.text.length)
        val next = current.text.replaceRange(start, end, text)
        fieldValue = TextFieldValue(next, TextRange(start + text.length))
        body = next
        openDrawer = false
        scope.launch { bodyFocus.requestFocus() }
    }

    LaunchedEffect(Unit) {
        if (!note.isEncrypted) {
            val text = vm.readNote(note).orEmpty()
            body = text; saved = text
        }
    }
    // This is keyed on body == null, so focus is requested once, when the text first becomes
    // available.
    LaunchedEffect(body == null) {
        if (body != null) bodyFocus.requestFocus()
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    // Latest text, last saved text and key, read when the screen leaves composition.
    val persistSnap = rememberUpdatedState(
            Triple(body, saved, key)
        )
    DisposableEffect(Unit) {
        onDispose {
            val (b, sv, k) = persistSnap.value
            // This only writes when loaded text differs from the last save, so an unopened
            // encrypted note is never written.
            if (b != null && b != sv) vm.saveOnExit(currentNote, b, k)
        }
    }

    // Autosave once typing pauses; encrypted notes wait longer.
    LaunchedEffect(key != null) {
        snapshotFlow { body }
            .debounce(if (key != null) 2_000L else 500L)
            .collect { text ->
                if (text == null) return@collect
                // The lock serialises this with close, encrypt and decrypt writes, and the text !=
                // saved check sits inside it because another holder may already have written the
                // same text.
                saveMutex.withLock {
                    if (text != saved) {
                        val updated = vm.writeNote(currentNote, text, key)
                        if (updated != null) {
                            currentNote = updated
                            saved = text
                            lastIso = updated.lastModified
                        }
                    }
                }
            }
    }

    BackHandler { close() }
    // Dismissing the unlock sheet leaves the screen, since the body cannot be shown without a key;
    // dismissing the encrypt sheet only hides it.
    prompt?.let { p ->
        PassphraseSheet(
            p,
            currentNote,
            passphrase,
            deriving,
            { if (p == Prompt.UNLOCK) close() else prompt = null },
            { pw: CharArray ->
                deriving = true; passphrase = null
                scope.launch {
                    if (p == Prompt.UNLOCK) {
                        // A null result is treated as a wrong passphrase; the sheet stays open
                        // with the message and no key is kept.
                        val text = vm.readNote(currentNote, pw)
                        if (text == null) {
                            passphrase = "Wrong passphrase"
                            deriving = false
                            return@launch
                        }
                        // The passphrase array itself becomes the key; it is zero-filled later
                        // when encryption is turned off.
                        key = pw
                        body = text; saved = text
                    } else {
                        saveMutex.withLock {
                            val updated = vm.writeNote(currentNote, body.orEmpty(), pw)
                            if (updated != null) {
                                currentNote = updated
                                saved = body
                                lastIso = updated.lastModified
                            }
                        }
                        key = pw
                    }
                    deriving = false
                    prompt = null
                }
            },
        )
    }

    // A horizontal drag must pass 96 dp overall: rightward closes the screen and leftward opens
    // the tools. The running total is reset at the start of each drag.
    val commitDistance = with(LocalDensity.current) { 96.dp.toPx() }
    Box(Modifier.fillMaxSize().background(c.bg)) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding().navigationBarsPadding().imePadding()
                .pointerInput(Unit) {
                    var drag = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { drag = 0f },
                        onDragEnd = {
                            when {
                                drag > commitDistance -> close()
                                drag < -commitDistance -> openTools()
                            }
                        },
                        onHorizontalDrag = { _, dx -> drag += dx },
                    )
                },
        ) {
            val contents = body
            val dirty = contents != null && contents != saved
            val collection = remember(currentNote) { vm.collectionOf(currentNote) }
            Row(
                Modifier.fillMaxWidth().height(48.dp).padding(start = 4.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NoteIconButton(NoteIcons.back, "Back", { close() })
                Row(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (contents != null && !dirty && !deriving)
                        Icon(NoteIcons.check, null, Modifier.size(14.dp), tint = c.muted)
                    Text(
                        text = when {
                            // "Working…" shows while a key is first being set. "Deriving key…"
                            // shows while unlocking, or while an existing key is being removed.
                            deriving -> if (key == null && prompt != Prompt.UNLOCK) "Working…" else "Deriving key…"
                            contents == null -> ""
                            dirty -> "Unsaved · $collection"
                            else -> "Saved · ${lastIso.tileDate()} · $collection"
                        },
                        style = noteText(12.sp, color = c.muted, tabular = true),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                EncryptToggle(
                    key != null,
                    body != null && !deriving,
                    {
                        // Without a key, this only asks for a passphrase. With one, it rewrites
                        // the note without a key and wipes the key's characters only after a
                        // successful write, so a failed write leaves the key intact and still in
                        // use.
                        val k = key
                        if (k == null) prompt = Prompt.ENCRYPT
                        else scope.launch {
                            deriving = true
                            saveMutex.withLock {
                                val updated = vm.writeNote(currentNote, body.orEmpty(), null)
                                if (updated != null) {
                                    currentNote = updated
                                    saved = body
                                    lastIso = updated.lastModified
                                    k.fill('\u0000')
                                    key = null
                                }
                            }
                            deriving = false
                        }
                    },
                )
            }

            Spacer(Modifier.height(8.dp))

            // name row — clear ✕ only when non-empty, tinted with the note's colour
            val tint = c.tileColours.getOrNull(meta.colour)?.takeIf { meta.colour != 0 }
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .then(if (tint != null) Modifier.background(tint) else Modifier)
                    .padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    modifier = Modifier.weight(1f),
                    textStyle = noteText(20.sp, FontWeight.SemiBold, c.textStrong, em = (-0.015).em),
                    singleLine = true,
                    cursorBrush = SolidColor(c.accent),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            if (displayName.isEmpty())
                                Text("Name", style = noteText(20.sp, FontWeight.SemiBold, c.muted, em = (-0.015).em))
                            inner()
                        }
                    },
                )
                if (displayName.isNotEmpty())
                    NoteIconButton(NoteIcons.close, "Clear name", { displayName = "" }, size = 44.dp, tint = c.muted)
                else Spacer(Modifier.width(12.dp))
            }

            Spacer(Modifier.height(6.dp))

            // Body — empty until loaded or unlocked.
            if (contents == null) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    if (deriving) CircularProgressIndicator(color = c.accent)
                }
            } else {
                Body(
                    fieldValue.copy(text = contents),
                    { fieldValue = it; body = it.text },
                    meta,
                    noteText(15.sp, color = c.textEditor, lineHeight = 24.sp, monospace = s.settings.monospace),
                    bodyFocus,
                    Modifier.weight(1f),
                )
            }

            if (s.settings.gestureHints) HintLine("swipe left: tools · swipe right: close", Modifier.padding(vertical = 6.dp))
        }
        ToolsDrawer(openDrawer, meta, ::setMeta, ::insert, { openDrawer = false })
    }
}
