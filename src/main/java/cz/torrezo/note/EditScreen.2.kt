package cz.torrezo.note

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale

// The tools drawer is a sheet that slides in over the editor with line-number and wrap
// toggles, a tile colour picker, and buttons that insert the current date or date and time.

private val DateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
/**
 * These formatters are shared instances, and SimpleDateFormat is not thread-safe, so calls to them
 * stay on the composition thread. Locale.ROOT keeps the output pattern the same on every device
 * locale.
 */
private val DateTimeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)

@Composable
private fun ToolsDrawer(
    visible: Boolean,
    meta: NoteMeta,
    onChange: (NoteMeta) -> Unit,
    onInsert: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Back is intercepted only while the drawer is shown, so other back handlers work when it is
    // hidden.
    BackHandler(enabled = visible, onBack = onDismiss)
    val c = LocalNoteColors.current
    // The sheet takes 82% of the screen width, capped at 340dp; a 360dp screen gives 295.2dp.
    val widthDp = minOf(LocalConfiguration.current.screenWidthDp * 0.82f, 340f).dp
    // Swipe toward the right edge closes the drawer.
    val density = LocalDensity.current
    // The close threshold is converted to px because drag deltas arrive in px.
    val closePx = with(density) { 64.dp.toPx() }
    Box(Modifier.fillMaxSize()) {
        AnimatedVisibility(visible, enter = fadeIn(), exit = fadeOut()) {
            // Tapping the scrim outside the sheet dismisses the drawer.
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
                        // Total rightward travel in px for the current drag; leftward movement
                        // subtracts from it, and each new drag starts again from zero.
                        var total = 0f
                        // After a dismiss the total is set to negative infinity, so further
                        // movement in the same drag cannot call onDismiss a second time.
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
                // Each control sends a copy of the whole meta with one field changed.
                SwitchRow("Line numbers", meta.lineNumbers) { onChange(meta.copy(lineNumbers = it)) }
                SwitchRow("Wrap lines", meta.wrap) { onChange(meta.copy(wrap = it)) }
                Column { FieldLabel("Tile colour", Modifier.padding(bottom = 10.dp)); ColourSwatches(meta.colour) { onChange(meta.copy(colour = it)) } }
                Column {
                    FieldLabel("Insert at the caret", Modifier.padding(bottom = 4.dp))
                    // The labels preview the time at composition, but each tap formats a fresh
                    // Date, so the inserted text can be later than the preview shown.
                    val now = java.util.Date()
                    InsertRow(NoteIcons.calendar, "Date", DateFmt.format(now)) { onInsert(DateFmt.format(java.util.Date())) }
                    InsertRow(NoteIcons.clock, "Date and time", DateTimeFmt.format(now)) { onInsert(DateTimeFmt.format(java.util.Date())) }
                }
                Text("Only this app remembers the toggles and the colour; the note file stays as it is.", style = noteText(12.sp, color = c.muted, lineHeight = 16.sp))
            }
        }
    }
}
