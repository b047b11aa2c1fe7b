/*
 * Loads one note through the view model, keeps its text, last-saved text, passphrase key and open
 * prompt as remembered state, and hands the text to Body, which draws an editor with a line-number
 * gutter and tappable links. Edits update the body state, and a debounced snapshot flow writes
 * them back through writeNote. The autosave, close, encrypt and decrypt paths all take one shared
 * Mutex, so their writes run one at a time. Encrypted notes open behind PassphraseSheet in unlock
 * mode, and a correct passphrase becomes the key for later saves. ToolsDrawer edits per-note
 * metadata and inserts date text at the selection, while the later top-level functions run the
 * same save, close, unlock and rewrite steps over explicit MutableState parameters.
 */
package cz.torrezo.note

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Opens a link in an external app; failures are ignored.
internal fun open(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the viewer. A URI that
    // no installed app handles throws ActivityNotFoundException, which runCatching absorbs.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

// Note text editor with a line-number gutter and link highlighting.
@Composable
private fun Body(
    value: TextFieldValue,
    onChange: (TextFieldValue) -> Unit,
    meta: NoteMeta,
    style: TextStyle,
    requester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val c = LocalNoteColors.current
    val context = LocalContext.current
    val density = LocalDensity.current

    val text = value.text
    // Holds the latest TextLayoutResult reported by onTextLayout. It is null until the first
    // layout pass, so the gutter drawing and the tap handler both return early until then.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Link ranges are recomputed only when the text changes, because remember is keyed on text.
    val links = remember(text) { findLinks(text) }
    // The pointerInput(Unit) blocks below are never restarted. These updated-state holders let
    // them read the current links and layout rather than the ones captured at first composition.
    val linksState = rememberUpdatedState(links)
    val layoutState = rememberUpdatedState(layout)
    val transform = remember(c.accent) { LinkTransformation(c.accent) }
    val vScroll = rememberScrollState()
    val hScroll = rememberScrollState()
    val measurer = rememberTextMeasurer()
    // The "tnum" feature makes every digit the same width, so numbers of equal length line up when
    // right-aligned.
    val numStyle = remember(style, c.muted) {
        style.copy(color = c.muted, fontFeatureSettings = "tnum")
    }
    // The count is newlines plus one, so "a\nb\n" counts 3 lines: the empty line after the
    // trailing newline is numbered too.
    val lines = text.count { it == '\n' } + 1
    // The digit count never drops below 2. For example, 7 lines gives 2 digits and 120 lines gives
    // 3.
    val digits = lines.toString().length.coerceAtLeast(2)
    // The gutter width is measured on "8" repeated once per digit, such as "888" for 3 digits.
    // With tabular figures every number of that length fits in that width.
    val numWidth = remember(digits, numStyle) {
        with(density) { measurer.measure("8".repeat(digits), numStyle).size.width.toDp() }
    }
    // The gutter is 12dp of spacing plus the number width, and it collapses to zero when line
    // numbers are off, so the text then starts at the side padding.
    val gutter = if (meta.lineNumbers) 12.dp + numWidth else 0.dp
    // Per-line number layouts, reused across redraws.
    val labels = remember(numStyle) { HashMap<Int, TextLayoutResult>() }
    BoxWithConstraints(modifier.fillMaxSize()) {
        // The field's minimum height is the box height minus the 16dp bottom padding, so an empty
        // note still fills the screen and a tap anywhere focuses it.
        val contentH = maxHeight - 16.dp
        // The viewport height in pixels marks the bottom edge of the visible window in the draw
        // pass.
        val viewH = constraints.maxHeight
        // Line numbers are drawn in the gutter behind the scrolling box, only for lines near
        // the visible area; their layouts are taken from the cache.
        val numbersDraw: DrawScope.() -> Unit = draw@{
            // Nothing is drawn while numbers are off or before the first layout exists.
            if (!meta.lineNumbers) return@draw
            val tl = layout ?: return@draw
            // The walk uses the text that was actually laid out, so the offsets it passes to
            // getLineForOffset match that layout.
            val lineText = tl.layoutInput.text.text
            val numRight = numWidth.toPx()
            // A line height in sp is converted to pixels. Any other unit falls back to 24dp, which
            // is used only to widen the top of the drawing window.
            val lineSp = if (style.lineHeight.isSp) style.lineHeight.toPx() else 24.dp.toPx()
            // The drawing runs in the scrolled content's coordinates, so the visible window is the
            // scroll offset plus the view height. It starts two line heights higher so a partly
            // scrolled-off top line still gets its number.
            val top = vScroll.value - 2 * lineSp
            val bottom = vScroll.value + viewH
            var ln = 1
            var i = 0
            // Each pass handles one logical line starting at offset i. getLineForOffset finds the
            // visual line where it begins, so a wrapped paragraph gets one number, placed at its
            // first row. The loop stops below the viewport or after the last newline.
            while (true) {
                val y = tl.getLineTop(tl.getLineForOffset(i))
                // Line tops only grow as i advances, so the first line below the window ends the
                // walk.
                if (y > bottom) break
                if (y >= top) {
                    // Each number is measured once and then reused, so scrolling back over lines
                    // already seen costs no new measurement.
                    val n = labels.getOrPut(ln) { measurer.measure(ln.toString(), numStyle) }
                    // Numbers are right-aligned at numRight. For example, with numRight at 30px, a
                    // label 10px wide is drawn from x = 20.
                    drawText(n, topLeft = Offset(numRight - n.size.width, y))
                }
                // The next line starts just past the following newline. With no newline left, the
                // current line was the last one.
                val next = lineText.indexOf('\n', i)
                if (next < 0) break
                i = next + 1
                ln++
            }
        }
        // Modifier order matters here. drawBehind comes after verticalScroll, so the numbers
        // scroll with the text. The gutter padding comes after drawBehind, so the drawing area
        // includes the gutter while the text is pushed to its right.
        Box(
            Modifier.fillMaxSize().verticalScroll(vScroll).padding(start = 20.dp, end = 20.dp, bottom = 16.dp)
                .drawBehind(numbersDraw).padding(start = gutter)
        ) {
            // The inner constraints give maxWidth after the gutter padding, so the field is at
            // least as wide as the visible text area.
            BoxWithConstraints {
                // Link taps are handled by two pointerInput stages. LinkTapHandler sees presses
                // before the field's own input, and the second stage detects taps within this
                // modifier chain.
                BasicTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier = Modifier
                        .widthIn(min = maxWidth)
                        .heightIn(min = contentH)
                        // Wrapped lines take the field's width; otherwise long lines scroll sideways.
                        // Scrolling only when there is something to scroll leaves sideways swipes to the screen.
                        .then(if (meta.wrap) Modifier else Modifier.horizontalScroll(hScroll, enabled = hScroll.maxValue > 0))
                        .focusRequester(requester)
                        // Sees a press before the field does, so a tap on a link opens it.
                        .pointerInput(Unit, LinkTapHandler(layoutState, linksState, context))
                        .pointerInput(Unit) {
                            // a tap on a link opens it
                            detectTapGestures { pos ->
                                val tl = layoutState.value ?: return@detectTapGestures
                                // The tap position is mapped to a character offset through the
                                // current layout.
                                val offset = tl.getOffsetForPosition(pos)
                                // Link ranges are inclusive, so a tap on a link's last character
                                // still matches. The first link whose range contains the offset is
                                // opened.
                                linksState.value.firstOrNull { offset in it.first }?.let { open(context, it.second) }
                            }
                        },
                    textStyle = style,
                    cursorBrush = SolidColor(c.accent),
                    visualTransformation = transform,
                    onTextLayout = { layout = it },
                )
            }
        }
    }
}

// The tools drawer is a sheet that slides in over the editor with line-number and wrap
// toggles, a tile colour picker, and buttons that insert the current date or date and time.

private val DateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
/**
 * Locale.ROOT keeps the output in ASCII digits whatever the device locale. This pattern gives
 * year-month-day followed by 24-hour hours and minutes.
 */
private val DateTimeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)

/**
 * Shows a scrim and a right-side sheet while visible is true. Every control reports a full copy of
 * meta with one field changed through onChange, and the insert buttons pass formatted text to
 * onInsert.
 */
@Composable
private fun ToolsDrawer(
    visible: Boolean,
    meta: NoteMeta,
    onChange: (NoteMeta) -> Unit,
    onInsert: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // This handler is composed after the screen's own BackHandler and is enabled only while the
    // drawer is visible. While open, a back press closes the drawer instead of the note.
    BackHandler(enabled = visible, onBack = onDismiss)
    val c = LocalNoteColors.current
    // The sheet is 82% of the screen width, capped at 340dp. A 360dp screen gives about 295dp, and
    // a 480dp screen gives 340dp.
    val widthDp = minOf(LocalConfiguration.current.screenWidthDp * 0.82f, 340f).dp
    // Swipe toward the right edge closes the drawer.
    val density = LocalDensity.current
    val closePx = with(density) { 64.dp.toPx() }
    Box(Modifier.fillMaxSize()) {
        AnimatedVisibility(visible, enter = fadeIn(), exit = fadeOut()) {
            // A tap anywhere on the scrim outside the sheet dismisses the drawer.
            Box(Modifier.fillMaxSize().background(c.scrim).pointerInput(Unit) { detectTapGestures { onDismiss() } })
        }
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally { it },
            exit = slideOutHorizontally { it },
        ) {
            Column(
                Modifier
                    .fillMaxHeight()
                    .width(widthDp)
                    .background(c.sheet)
                    .drawBehind { drawLine(c.sheetBorder, Offset(0.5.dp.toPx(), 0f), Offset(0.5.dp.toPx(), size.height), 1.dp.toPx()) }
                    .pointerInput(Unit) {
                        // Accumulates horizontal drag within one gesture. Once the total passes
                        // closePx, it is set to negative infinity, so the rest of that gesture
                        // cannot call onDismiss a second time.
                        var total = 0f
                        detectDragGestures(
                            onDragStart = { total = 0f },
                            onDrag = { change, drag ->
                                change.consume()
                                total += drag.x
                                if (total > closePx) { total = Float.NEGATIVE_INFINITY; onDismiss() }
                            },
                        )
                    }
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                SheetTitle("Tools")
                SwitchRow("Line numbers", meta.lineNumbers, { onChange(meta.copy(lineNumbers = it)) })
                SwitchRow("Wrap lines", meta.wrap, { onChange(meta.copy(wrap = it)) })
                Column { FieldLabel("Tile colour", Modifier.padding(bottom = 10.dp)); ColourSwatches(meta.colour, { onChange(meta.copy(colour = it)) }) }
                Column {
                    FieldLabel("Insert at the caret", Modifier.padding(bottom = 4.dp))
                    // now only feeds the preview labels shown in the rows. Each click formats a
                    // fresh Date, so the inserted text reflects the moment of the tap, not when
                    // the drawer was composed.
                    val now = java.util.Date()
                    InsertRow(NoteIcons.calendar, "Date", DateFmt.format(now)) { onInsert(DateFmt.format(java.util.Date())) }
                    InsertRow(NoteIcons.clock, "Date and time", DateTimeFmt.format(now)) { onInsert(DateTimeFmt.format(java.util.Date())) }
                }
                Text("Only this app remembers the toggles and the colour; the note file stays as it is.", style = noteText(12.sp, color = c.muted, lineHeight = 16.sp))
            }
        }
    }
}

// Row composables of the edit screen: an icon-and-label row that acts as a
// tappable item, and a lock toggle that shows its state and can be disabled.

@Composable
private fun InsertRow(icon: ImageVector, label: String, sub: String, onClick: () -> Unit) {
    // The row is a single 48dp clickable strip: icon, a label that takes the remaining width, then
    // a one-line italic preview of what will be inserted.
    val c = LocalNoteColors.current
    Row(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = c.text)
        Text(label, modifier = Modifier.weight(1f), style = noteText(15.sp, color = c.text))
        Text(sub, maxLines = 1, style = noteText(13.sp, color = c.muted).copy(fontStyle = FontStyle.Italic))
    }
}

/**
 * locked chooses between a filled accent-tint background and an outlined border. A disabled toggle
 * scales every colour's alpha by 0.4; for example, an accent tint with alpha 0.2 is drawn at 0.08.
 */
@Composable
private fun EncryptToggle(locked: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val c = LocalNoteColors.current
    val shape = RoundedCornerShape(22.dp)
    val alpha = if (enabled) 1f else 0.4f
    val fg = (if (locked) c.accent else c.text).copy(alpha = alpha)
    // Clipping comes before background, border and clickable, so the fill and the press ripple
    // both stay inside the rounded shape.
    val modifier = Modifier.height(44.dp).clip(shape).then(
        if (locked) Modifier.background(c.accentTint.copy(alpha = c.accentTint.alpha * alpha))
        else Modifier.border(1.dp, c.outline.copy(alpha = alpha), shape),
    ).clickable(enabled = enabled, onClick = onClick)

    Row(
        modifier = modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description names the state the button leads to: "Decrypt" while locked,
        // "Encrypt" while open.
        Icon(
            if (locked) NoteIcons.lock else NoteIcons.lockOpen,
            contentDescription = if (locked) "Decrypt" else "Encrypt",
            modifier = Modifier.size(16.dp),
            tint = fg,
        )
        Text(
            if (locked) "Encrypted" else "Encrypt",
            style = noteText(13.sp, FontWeight.Medium, fg),
        )
    }
}

// Passphrase sheet: asks for a passphrase (and a repeat when encrypting) to unlock or encrypt a note.
@Composable
private fun PassphraseSheet(
    prompt: Prompt,
    note: Note,
    error: String?,
    busy: Boolean,
    onCancel: () -> Unit,
    onOk: (CharArray) -> Unit,
) {
    val colors = LocalNoteColors.current
    // The passphrase is kept as a String while typing and turned into a CharArray only when it is
    // confirmed.
    var passphrase by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    val isEncrypt = (prompt == Prompt.ENCRYPT)
    val match = repeat == passphrase
    // Confirm needs a non-empty passphrase and no work in progress. When encrypting, the repeat
    // must also match, so "abc" with "ab" keeps the button inactive.
    val canOk = passphrase.isNotEmpty() && (!isEncrypt || match) && !busy
    val focus = remember { FocusRequester() }
    val passwordKeys = KeyboardOptions(keyboardType = KeyboardType.Password)
    // Runs once when the sheet first appears. It keeps retrying each frame until the passphrase
    // field is placed and can take focus.
    LaunchedEffect(Unit) { focus.requestFocusOncePlaced() }
    NoteSheet(onDismiss = onCancel) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            // Unlocking shows the note's identity. Encrypting instead shows a title and what the
            // choice entails.
            if (!isEncrypt) {
                // Unlock: lock glyph in an accent-tinted circle beside the note's name and details.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier =
                            Modifier.size(44.dp).background(colors.accentTint, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Icon(NoteIcons.lock, null, Modifier.size(22.dp), tint = colors.accent) }
                    Column {
                        Text(
                            note.displayName ?: "Unnamed note",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style =
                                noteText(
                                    size = 20.sp,
                                    weight = FontWeight.SemiBold,
                                    color = colors.textStrong,
                                    letterSpacing = (-0.015).em,
                                ),
                        )
                        // The subtitle combines a readable file size and the modification date of
                        // the note passed in.
                        Text(
                            "Encrypted · ${humanSize(note.size)} · ${tileDate(note.lastModified)}",
                            style = noteText(size = 13.sp, color = colors.muted).copy(fontStyle = FontStyle.Italic),
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }
            } else {
                Column {
                    SheetTitle("Encrypt this note")
                    Text(
                        "${note.displayName ?: "This note"} will be stored as an age file and re-encrypted with this " +
                            "passphrase on every save. Nobody can recover it if the passphrase is lost.",
                        style = noteText(size = 14.sp, color = colors.textPreview, lineHeight = 20.sp),
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
            Column {
                FieldLabel("Passphrase", Modifier.padding(bottom = 8.dp))
                // A non-null error marks the field in its error state, and the message appears
                // below it.
                NoteField(
                    passphrase,
                    { passphrase = it },
                    password = true,
                    error = (error != null),
                    letterSpacing = 0.1.em,
                    options = passwordKeys,
                    focus = focus,
                )
                if (error != null) {
                    Text(
                        error,
                        style = noteText(size = 12.sp, color = colors.error),
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
            if (isEncrypt) {
                Column {
                    FieldLabel("Repeat passphrase", Modifier.padding(bottom = 8.dp))
                    NoteField(
                        repeat,
                        { repeat = it },
                        password = true,
                        letterSpacing = 0.1.em,
                        options = passwordKeys,
                    )
                    // The match hint appears only once something is typed in the repeat field, and
                    // is accent-tinted only when the two fields are equal.
                    if (repeat.isNotEmpty()) {
                        val tint = if (match) colors.accent else colors.muted
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(top = 8.dp),
                        ) {
                            Icon(NoteIcons.check, null, Modifier.size(14.dp), tint = tint)
                            Text(
                                if (match) "Passphrases match" else "Passphrases don’t match yet",
                                style = noteText(size = 12.sp, color = tint),
                            )
                        }
                    }
                }
            }
            // loading shows progress on the confirm button while busy. The passphrase is handed
            // over as a fresh CharArray.
            SheetButtons(
                confirm = if (isEncrypt) "Encrypt" else "Unlock",
                onConfirm = { onOk(passphrase.toCharArray()) },
                onCancel = onCancel,
                active = canOk,
                loading = busy,
            )
        }
    }
}

/** Focus this field once it is composed: until then the request throws, and is tried again on the next frame. */
private suspend fun FocusRequester.requestFocusOncePlaced() {
    // There is no retry limit. The loop ends only when requestFocus succeeds or the calling
    // coroutine is cancelled.
    while (runCatching { requestFocus() }.isFailure) withFrameNanos { }
}

// Edit screen helpers: small state readers and writers, restart wrappers that re-run the
// screen's composables, and a sneaky-throw helper.
private fun setNote(state: MutableState<Note>, value: Note) { state.value = value }

private fun setText(state: MutableState<String>, value: String) { state.value = value }

private fun setMeta(state: MutableState<NoteMeta>, value: NoteMeta) { state.value = value }

private fun setFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun setPassphraseText(state: MutableState<String>, value: String) { state.value = value }

private fun setPassphraseText2(state: MutableState<String>, value: String) { state.value = value }

private fun readUiState(state: State<UiState>): UiState = state.value

/**
 * Both readPassphrase overloads take a MutableState, which erases to the same JVM signature. The
 * explicit JvmName gives this one a distinct method name.
 */
@JvmName("readPassphraseText")
private fun readPassphrase(state: MutableState<String>): String = state.value

private fun readPassphraseAgain(state: MutableState<String>): String = state.value

/**
 * Each of these wrappers passes its arguments through unchanged to the composable it names.
 */
@Composable
private fun encryptToggleRestart(encrypted: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    EncryptToggle(encrypted, enabled, onToggle)
}

@Composable
private fun insertRowRestart(icon: ImageVector, label: String, text: String, onClick: () -> Unit) {
    InsertRow(icon, label, text, onClick)
}

@Composable
private fun toolsDrawerRestart(visible: Boolean, meta: NoteMeta, onMetaChange: (NoteMeta) -> Unit, onTag: (String) -> Unit, onDismiss: () -> Unit) {
    ToolsDrawer(visible, meta, onMetaChange, onTag, onDismiss)
}

@Composable
private fun passphraseSheetRestart(prompt: Prompt, note: Note, error: String, busy: Boolean, onDismiss: () -> Unit, onConfirm: (CharArray) -> Unit) {
    PassphraseSheet(prompt, note, error, busy, onDismiss, onConfirm)
}

@Composable
private fun editScreenRestart2(model: NotesViewModel, noteId: String, onBack: () -> Unit) {
    EditScreen(model, noteId, onBack)
}

@Composable
private fun editScreenRestart(model: NotesViewModel, noteId: String, onBack: () -> Unit) {
    EditScreen(model, noteId, onBack)
}

@Composable
private fun bodyRestart(value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, meta: NoteMeta, style: TextStyle, requester: FocusRequester, modifier: Modifier) {
    Body(value, onValueChange, meta, style, requester, modifier)
}

// Rethrows any throwable without declaring it; never returns normally.
private fun <E : Throwable> rethrow(th: Throwable): RuntimeException {
    @Suppress("UNCHECKED_CAST")
    throw th as E
}

private fun setText2(state: MutableState<String>, value: String) { state.value = value }

private fun setText3(state: MutableState<String>, value: String) { state.value = value }

private fun setText4(state: MutableState<String>, value: String) { state.value = value }

private fun setPassphrase(state: MutableState<CharArray>, value: CharArray) { state.value = value }

private fun setPrompt(state: MutableState<Prompt>, value: Prompt) { state.value = value }

private fun setLayoutResult(state: MutableState<TextLayoutResult>, value: TextLayoutResult) {
    state.value = value
}

// ── screen ──────────────────────────────────────────────────────────────────

@Composable
fun EditScreen(vm: NotesViewModel, noteUri: String, onClose: () -> Unit) {
    // The note is loaded only on first composition. Later recompositions reuse it even if the file
    // changes.
    val note = remember { vm.loadNote(Uri.parse(noteUri)) }
    // onClose runs from an effect rather than during composition. Nothing else is composed for a
    // note that fails to load.
    if (note == null) { LaunchedEffect(Unit) { onClose() }; return }
    val c = LocalNoteColors.current
    val scope = rememberCoroutineScope()
    val s by vm.state.collectAsState()

    // Replaced by the Note returned from each successful write, so later writes and the status
    // line use the updated file details.
    var currentNote by remember { mutableStateOf(note) }
    var displayName by remember { mutableStateOf(currentNote.displayName ?: "") }
    // null means the text has not been read or unlocked yet. This is different from an empty note,
    // whose body is "".
    var body by remember { mutableStateOf<String?>(null) }
    // The last text written or read. The body counts as dirty when it differs from this.
    var saved by remember { mutableStateOf<String?>(null) }
    var lastModified by remember { mutableStateOf(note.lastModified) }
    // The passphrase used to write the note. It is null for plain notes and is passed to every
    // writeNote call.
    var key by remember { mutableStateOf<CharArray?>(null) }
    // Encrypted notes open behind the unlock sheet.
    var prompt by remember { mutableStateOf(if (note.isEncrypted) Prompt.UNLOCK else null) }
    var unlockError by remember { mutableStateOf<String?>(null) }
    // true while an unlock, encrypt or decrypt is running. It disables the toggle and switches the
    // status text and body placeholder.
    var deriving by remember { mutableStateOf(false) }
    // Shared by autosave, close, encrypt and decrypt, so one write finishes before another starts.
    val saveMutex = remember { Mutex() }
    val bodyFocus = remember { FocusRequester() }

    var meta by remember { mutableStateOf(vm.noteMeta(note)) }
    var openDrawer by remember { mutableStateOf(false) }
    // Holds the selection and composition. Its text is replaced with body whenever it is passed to
    // Body.
    var fieldValue by remember { mutableStateOf(TextFieldValue()) }
    val fm = LocalFocusManager.current

    // Saves pending text and name changes, then leaves the screen.
    fun close() {
        // Saves first, under the lock, then closes the note and leaves. A change in text or name
        // triggers the write. The name is compared, after trimming, with the name the note had
        // when the screen opened.
        scope.launch {
            saveMutex.withLock {
                val text = body
                val name = displayName.trim()
                if (text != null && (text != saved || name != note.displayName.orEmpty())) {
                    // A name that trims to empty is passed as null.
                    val updated = vm.writeNote(currentNote, text, key, name.ifEmpty { null })
                    if (updated != null) {
                        currentNote = updated
                        saved = text
                        lastModified = updated.lastModified
                    }
                }
            }
            // A new unnamed note left empty is dropped; an unloaded body never counts as empty.
            runCatching { vm.closeNote(currentNote, body?.isBlank() == true) }
            onClose()
        }
    }

    fun openTools() {
        // Losing focus collapses the selection; it is kept for an insert over it.
        val keep = fieldValue
        fm.clearFocus()
        fieldValue = keep
        openDrawer = true
    }

    fun setMeta(next: NoteMeta) {
        // Meta is kept both locally, for the UI, and in the view model, for the note.
        meta = next
        vm.setNoteMeta(currentNote, next)
    }

    // Replaces the current selection of the body with the given text.
    fun insert(text: String) {
        // The selection is clamped to the body's length before splicing. For example, body "abc"
        // with selection 1..2 and insert "X" gives "aXc", with the caret at 2.
        val current = fieldValue.copy(text = body.orEmpty())
        val start = current.selection.min.coerceIn(0, current.text.length)
        val end = current.selection.max.coerceIn(0, current.text.length)
        val next = current.text.replaceRange(start, end, text)
        fieldValue = TextFieldValue(next, TextRange(start + text.length))
        body = next
        // Closing the drawer comes first, then focus returns to the body from a coroutine.
        openDrawer = false
        scope.launch { bodyFocus.requestFocus() }
    }

    // Only plain notes are read here; encrypted ones wait for the unlock sheet. A null read
    // becomes an empty body.
    LaunchedEffect(Unit) {
        if (!note.isEncrypted) {
            val text = vm.readNote(note).orEmpty()
            body = text; saved = text
        }
    }
    // Keyed on whether body is null, so it runs again once the text first arrives, whether from
    // the plain read or from an unlock.
    LaunchedEffect(body == null) {
        // The field sits in a BoxWithConstraints, so it is composed during a later layout.
        if (body != null) bodyFocus.requestFocusOncePlaced()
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
            // If the screen leaves composition with unsaved loaded text, a background save is
            // started with the current key.
            if (b != null && b != sv) vm.saveInBackground(currentNote, b, k)
        }
    }

    // Autosave once typing pauses; encrypted notes wait longer.
    LaunchedEffect(key != null) {
        snapshotFlow { body }
            .debounce(if (key != null) 2_000L else 500L)
            .collect { text ->
                if (text == null) return@collect
                saveMutex.withLock {
                    // The check is repeated inside the lock, because close or an encrypt may have
                    // saved this text while this save waited.
                    if (text != saved) {
                        val updated = vm.writeNote(currentNote, text, key)
                        if (updated != null) {
                            currentNote = updated
                            saved = text
                            lastModified = updated.lastModified
                        }
                    }
                }
            }
    }

    // Back goes through close(), so pending edits are saved and the note is closed properly.
    BackHandler { close() }
    prompt?.let { p ->
        PassphraseSheet(
            p,
            currentNote,
            unlockError,
            deriving,
            { if (p == Prompt.UNLOCK) close() else prompt = null },
            { pw: CharArray ->
                deriving = true; unlockError = null
                scope.launch {
                    if (p == Prompt.UNLOCK) {
                        // readNote returns null when the passphrase does not decrypt the note. The
                        // sheet then stays open with an error.
                        val text = vm.readNote(currentNote, pw)
                        if (text == null) {
                            unlockError = "Wrong passphrase"
                            deriving = false
                            return@launch
                        }
                        // The correct passphrase becomes the key for every later save of this
                        // session.
                        key = pw
                        body = text; saved = text
                    } else {
                        // Encrypting rewrites the current body with the new passphrase inside the
                        // lock, so no autosave can interleave.
                        saveMutex.withLock {
                            val updated = vm.writeNote(currentNote, body.orEmpty(), pw)
                            if (updated != null) {
                                currentNote = updated
                                saved = body
                                lastModified = updated.lastModified
                            }
                        }
                        // Setting the key also restarts autosave with the longer debounce.
                        key = pw
                    }
                    deriving = false
                    // Clearing the prompt removes the sheet.
                    prompt = null
                }
            },
        )
    }

    // A horizontal swipe longer than 96dp commits; shorter swipes do nothing.
    val commitDistance = with(LocalDensity.current) { 96.dp.toPx() }
    Box(Modifier.fillMaxSize().background(c.bg)) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding().navigationBarsPadding().imePadding()
                .pointerInput(Unit) {
                    // Drag distance is summed per gesture and judged only at the end. Right past
                    // the threshold closes the note, left past it opens the tools, and anything
                    // shorter is ignored.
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
            // Unloaded text is never dirty.
            val dirty = contents != null && contents != saved
            // The collection label is looked up again only when currentNote changes.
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
                    // The check mark appears only when the text is loaded, saved and no work is
                    // running.
                    if (contents != null && !dirty && !deriving)
                        Icon(NoteIcons.check, null, Modifier.size(14.dp), tint = c.muted)
                    Text(
                        text = when {
                            // During encryption the key is still null and the prompt is ENCRYPT,
                            // so it shows "Working…". Unlocking, and decrypting through the
                            // toggle, show "Deriving key…".
                            deriving -> if (key == null && prompt != Prompt.UNLOCK) "Working…" else "Deriving key…"
                            contents == null -> ""
                            dirty -> "Unsaved · $collection"
                            else -> "Saved · ${tileDate(lastModified)} · $collection"
                        },
                        style = noteText(12.sp, color = c.muted, tabular = true),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The toggle shows locked while a key is held. It is enabled only once text is
                // loaded and nothing is running.
                EncryptToggle(
                    key != null,
                    body != null && !deriving,
                    {
                        val k = key
                        // With no key, the toggle opens the encrypt sheet. With a key, it writes
                        // the body in plain form under the lock.
                        if (k == null) prompt = Prompt.ENCRYPT
                        else scope.launch {
                            deriving = true
                            saveMutex.withLock {
                                val updated = vm.writeNote(currentNote, body.orEmpty(), null)
                                if (updated != null) {
                                    currentNote = updated
                                    saved = body
                                    lastModified = updated.lastModified
                                    // The passphrase characters are wiped only after the plain
                                    // write succeeded. If the write fails, the key and the
                                    // encrypted file stay as they were.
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
                // The name is edited locally and is only written when the screen closes.
                BasicTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    modifier = Modifier.weight(1f),
                    textStyle = noteText(20.sp, FontWeight.SemiBold, c.textStrong, letterSpacing = (-0.015).em),
                    singleLine = true,
                    cursorBrush = SolidColor(c.accent),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder is drawn under the inner field only while the name
                            // is empty.
                            if (displayName.isEmpty())
                                Text("Name", style = noteText(20.sp, FontWeight.SemiBold, c.muted, letterSpacing = (-0.015).em))
                            inner()
                        }
                    },
                )
                // When there is no clear button, a 12dp spacer keeps the field's end spacing.
                if (displayName.isNotEmpty())
                    NoteIconButton(NoteIcons.close, "Clear name", { displayName = "" }, size = 44.dp, tint = c.muted)
                else Spacer(Modifier.width(12.dp))
            }

            Spacer(Modifier.height(6.dp))

            // Body — empty until loaded or unlocked.
            if (contents == null) {
                // Before text exists, the body area stays blank, or shows a spinner while a key is
                // being worked on.
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    if (deriving) CircularProgressIndicator(color = c.accent)
                }
            } else {
                Body(
                    fieldValue.copy(text = contents),
                    { fieldValue = it; body = it.text },
                    meta,
                    noteText(15.sp, color = c.textEditor, lineHeight = 24.sp, mono = s.settings.monospace),
                    bodyFocus,
                    Modifier.weight(1f),
                )
            }

            // The hint line appears only when the gesture hints setting is on.
            if (s.settings.gestureHints) HintLine("swipe left: tools · swipe right: close", Modifier.padding(vertical = 6.dp))
        }
        // The drawer is drawn last so it covers the editor. It receives the local setMeta and
        // insert functions.
        ToolsDrawer(openDrawer, meta, ::setMeta, ::insert, { openDrawer = false })
    }
}

internal fun readNote(state: MutableState<Note>): Note = state.value

private fun readName(state: MutableState<String>): String = state.value

private fun readText(state: MutableState<String?>): String? = state.value

private fun readSaved(state: MutableState<String>): String = state.value

private fun readSavedAt(state: MutableState<Long>): Long = state.value

private fun writeSavedAt(state: MutableState<Long>, value: Long) { state.value = value }

/**
 * The nullable overload, used by the save and rewrite helpers below.
 */
private fun readPassphrase(state: MutableState<CharArray?>): CharArray? = state.value

private fun writePassphrase(state: MutableState<CharArray?>, value: CharArray?) { state.value = value }

private fun writeNote(state: MutableState<Note>, value: Note) { state.value = value }

private fun writeText(state: MutableState<String?>, value: String?) { state.value = value }

private fun writeSaved(state: MutableState<String>, value: String) { state.value = value }

private fun writePrompt(state: MutableState<Prompt?>, value: Prompt?) { state.value = value }

private fun writeMeta(state: MutableState<NoteMeta>, value: NoteMeta) { state.value = value }

private fun writeField(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }

private fun readPrompt(state: MutableState<Prompt?>): Prompt? = state.value

private fun readTitle(state: MutableState<String>): String = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMeta(state: MutableState<NoteMeta>): NoteMeta = state.value

private fun readToolsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeToolsOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readField(state: MutableState<TextFieldValue>): TextFieldValue = state.value

/**
 * Stores the new meta in the state and passes it to the view model for the current note.
 */
private fun setMeta(model: NotesViewModel, noteMeta: MutableState<NoteMeta>, note: MutableState<Note>, meta: NoteMeta) {
    writeMeta(noteMeta, meta)
    model.setNoteMeta(readNote(note), meta)
}

/**
 * Clears focus and opens the tools without restoring the earlier selection.
 */
private fun openTools(focusManager: FocusManager, toolsOpen: MutableState<Boolean>) {
    focusManager.clearFocus()
    writeToolsOpen(toolsOpen, true)
}

private fun insert(scope: CoroutineScope, text: MutableState<String?>, field: MutableState<TextFieldValue>, toolsOpen: MutableState<Boolean>, focus: FocusRequester, string: String) {
    // Nothing happens when no text is loaded.
    val current = readText(text) ?: return
    val start = readField(field).selection.min.coerceIn(0, current.length)
    val end = readField(field).selection.max.coerceIn(0, current.length)
    val updated = current.replaceRange(start, end, string)
    // The caret goes just after the inserted text. Inserting "12" over selection 2..4 of "abcdef"
    // gives "ab12ef", with the caret at 4.
    writeField(field, TextFieldValue(updated, TextRange(start + string.length)))
    writeText(text, updated)
    writeToolsOpen(toolsOpen, false)
    scope.launch {
        // Focus is requested after a 50 ms delay.
        delay(50)
        focus.requestFocus()
    }
}

/**
 * Inside the lock, nothing is written when the content equals the saved text. Otherwise it saves
 * with the current passphrase and records the time from the system clock.
 */
internal suspend fun saveIfChanged(
    saveMutex: Mutex,
    model: NotesViewModel,
    savedText: MutableState<String>,
    note: MutableState<Note>,
    notePassphrase: MutableState<CharArray?>,
    savedAt: MutableState<Long>,
    content: String,
) {
    saveMutex.withLock {
        if (content == readSaved(savedText)) return@withLock
        val current = readNote(note)
        model.saveNote(current, content, readPassphrase(notePassphrase))
        writeSaved(savedText, content)
        writeSavedAt(savedAt, System.currentTimeMillis())
    }
}

internal fun close(
    scope: CoroutineScope,
    text: MutableState<String?>,
    model: NotesViewModel,
    initial: Note,
    onDone: () -> Unit,
    saveMutex: Mutex,
    savedText: MutableState<String>,
    note: MutableState<Note>,
    notePassphrase: MutableState<CharArray?>,
    savedAt: MutableState<Long>,
    title: MutableState<String>,
) {
    // The text is captured before the coroutine starts, so edits made during the save do not
    // change what is saved or judged blank.
    val liveText = readText(text)
    scope.launch {
        if (liveText != null) {
            saveIfChanged(saveMutex, model, savedText, note, notePassphrase, savedAt, liveText)
        }
        // A trimmed name that differs from the note's current name is passed to renameNote, and
        // the Note it returns replaces the held one.
        if (readName(title).trim() != (readNote(note).displayName ?: "")) {
            writeNote(note, model.renameNote(readNote(note), readName(title).trim()))
        }
        // Delete when the text is blank; with no loaded text, only when the note was not encrypted.
        model.closeNote(readNote(note), liveText?.isBlank() ?: !initial.isEncrypted)
        onDone()
    }
}

/** Saves [text] with [newPassphrase] under the save lock, then reloads the note. */
private fun rewrite(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    saveMutex: Mutex,
    model: NotesViewModel,
    notePassphrase: MutableState<CharArray?>,
    note: MutableState<Note>,
    savedText: MutableState<String>,
    savedAt: MutableState<Long>,
    text: String,
    newPassphrase: CharArray?,
) {
    // busy is set synchronously, so the UI disables before the coroutine runs.
    writeBusy(busy, true)
    scope.launch {
        saveMutex.withLock {
            // The passphrase state is updated first, so any later save that takes the lock uses
            // the new passphrase.
            writePassphrase(notePassphrase, newPassphrase)
            model.saveNote(readNote(note), text, newPassphrase)
            writeSaved(savedText, text)
            writeSavedAt(savedAt, System.currentTimeMillis())
            // Reloading refreshes the held Note from its URI. A null reload keeps the previous
            // Note.
            model.loadNote(readNote(note).uri)?.let { writeNote(note, it) }
        }
        writeBusy(busy, false)
    }
}

/**
 * Unlock prompts close the whole screen, since no text is shown. Any other prompt is just
 * dismissed.
 */
internal fun close(
    prompt: Prompt,
    scope: CoroutineScope,
    text: MutableState<String?>,
    model: NotesViewModel,
    initial: Note,
    onDone: () -> Unit,
    saveMutex: Mutex,
    savedText: MutableState<String>,
    note: MutableState<Note>,
    notePassphrase: MutableState<CharArray?>,
    savedAt: MutableState<Long>,
    title: MutableState<String>,
    promptState: MutableState<Prompt?>,
) = when (prompt) {
    Prompt.UNLOCK -> close(scope, text, model, initial, onDone, saveMutex, savedText, note, notePassphrase, savedAt, title)
    else -> writePrompt(promptState, null)
}

private val LinkRe = Regex("""(?:https?://|www\.)[^\s<>"'()\[\]{}]+""")

/** Result of a locked password prompt, dispatched on whether we were unlocking or encrypting. */
internal fun onPasswordEntered(
    prompt: Prompt,
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    model: NotesViewModel,
    note: MutableState<Note>,
    password: MutableState<CharArray?>,
    content: MutableState<String?>,
    savedText: MutableState<String>,
    promptState: MutableState<Prompt?>,
    saveMutex: Mutex,
    savedAt: MutableState<Long>,
    pass: CharArray,
) {
    // Any earlier error is cleared before either branch.
    error.value = null
    when (prompt) {
        Prompt.UNLOCK -> {
            // The busy flag is cleared by unlockNote, whether or not the passphrase is right.
            busy.value = true
            scope.launch {
                unlockNote(model, pass, note, busy, error, password, content, savedText, promptState)
            }
        }
        Prompt.ENCRYPT -> {
            // The prompt closes at once, and the current text (or "" if none) is rewritten with
            // the entered passphrase.
            promptState.value = null
            rewrite(
                scope, busy, saveMutex, model, password, note, savedText,
                savedAt, content.value ?: "", pass,
            )
        }
    }
}

/** Closes the note. */
private fun onCloseConfirmed(
    scope: CoroutineScope,
    text: MutableState<String?>,
    model: NotesViewModel,
    initial: Note,
    onDone: () -> Unit,
    saveMutex: Mutex,
    savedText: MutableState<String>,
    note: MutableState<Note>,
    notePassphrase: MutableState<CharArray?>,
    savedAt: MutableState<Long>,
    title: MutableState<String>,
) = close(
    scope, text, model, initial, onDone, saveMutex, savedText,
    note, notePassphrase, savedAt, title,
)

/**
 * Decrypts the note with [pass]. A wrong passphrase leaves the prompt open with an error; the
 * right one keeps the passphrase as the key, shows the text and closes the prompt.
 */
private suspend fun unlockNote(
    model: NotesViewModel,
    pass: CharArray,
    note: MutableState<Note>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    password: MutableState<CharArray?>,
    content: MutableState<String?>,
    savedText: MutableState<String>,
    promptState: MutableState<Prompt?>,
) {
    // A null result means decryption failed. The passphrase is stored only on success.
    val text = model.readNote(readNote(note), pass)
    if (text == null) {
        error.value = "Wrong passphrase"
    } else {
        writePassphrase(password, pass)
        writeText(content, text)
        writeSaved(savedText, text)
        writePrompt(promptState, null)
    }
    // Runs on both paths, so the sheet becomes usable again after a wrong passphrase.
    writeBusy(busy, false)
}

/** Explicit save request; asks for a password first when the note has none yet. */
internal fun onSaveRequested(
    password: MutableState<CharArray?>,
    content: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    saveMutex: Mutex,
    model: NotesViewModel,
    note: MutableState<Note>,
    savedText: MutableState<String>,
    savedAt: MutableState<Long>,
    promptState: MutableState<Prompt?>,
) {
    // With a passphrase present, this rewrites the text with a null passphrase, which also clears
    // the stored one. Without a passphrase, it opens the encrypt prompt.
    if (password.value != null) {
        rewrite(
            scope, busy, saveMutex, model, password, note, savedText,
            savedAt, content.value ?: "", null,
        )
    } else {
        promptState.value = Prompt.ENCRYPT
    }
}

/**
 * Finds http(s)/www URLs in a note's plain text. Trailing sentence punctuation (`.,;:!?`) is
 * trimmed so "see https://x.org." links `https://x.org`. Returns (range within [text], url).
 */
internal fun findLinks(text: String): List<Pair<IntRange, String>> =
    LinkRe.findAll(text).mapNotNull { match ->
        var end = match.range.last
        while (end >= match.range.first && text[end] in ".,;:!?") end--
        if (end < match.range.first) return@mapNotNull null
        val range = match.range.first..end
        val raw = text.substring(match.range.first, end + 1)
        range to if (raw.startsWith("www.")) "https://$raw" else raw
    }.toList()
